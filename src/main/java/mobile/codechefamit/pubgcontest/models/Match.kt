/*
 * Firebase database record of one match's settings. Every property has a default, so the database
 * mapper can construct it with no arguments and then fill in fields by name.
 */
package mobile.codechefamit.pubgcontest.models

import com.google.firebase.database.IgnoreExtraProperties
import mobile.codechefamit.pubgcontest.utils.Matches
import mobile.codechefamit.pubgcontest.utils.Types
import mobile.codechefamit.pubgcontest.utils.Versions

/**
 * Keys in the stored data that have no matching property are ignored when reading.
 */
@IgnoreExtraProperties
data class Match(
        var title: String = "",
        var time: Long = 0,
        var winPrice: String = "",
        var perKill: String = "",
        var entryFee: String = "",
        var type: Types = Types.Solo,
        var version: Versions = Versions.TPP,
        var map: String = "",
        var totalPlayers: Long = 0,
        var bannerImage: String = "",
        var matchType: Matches = Matches.LISTED
)
