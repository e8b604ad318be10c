/*
 * Firebase database record of room id, password and video id. Every field defaults to empty, so
 * the class has the no-argument constructor Firebase needs.
 */
package mobile.codechefamit.pubgcontest.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class LiveDetails(
        var roomId: String = "",
        var password: String = "",
        var youtubeId: String = ""
)
