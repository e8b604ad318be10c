/*
 * Firebase database record of a player's username, ign and kills.
 */
package mobile.codechefamit.pubgcontest.models

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

/**
 * The getter of id is excluded, so id stays on the object but is not written as a field.
 */
@IgnoreExtraProperties
data class Player(
        @get:Exclude var id: String = "",
        var username: String = "",
        var ign: String = "",
        var kills: Long = 0
)
