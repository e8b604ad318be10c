/*
 * Holds a user's profile, admin flag and wallet balance.
 */
package mobile.codechefamit.pubgcontest.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class User(
    var firstName: String = "",
    var lastName: String = "",
    var mobile: String = "",
    var username: String = "",
    var email: String = "",
    var picUrl: String = "",
    var isAdmin: Boolean = false,
    var walletBalance: Long = 0
)
