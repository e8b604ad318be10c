/*
 * Shared string keys and a permission request code used across screens.
 */
package mobile.codechefamit.pubgcontest.utils

object Constants {
    const val USER = "user"
    const val EXTRA_MATCH_TYPE = "extra_match_type"
    const val EXTRA_MATCH_ID = "extra_match_id"
    const val EXTRA_URL = "extra_url"
    const val EXTRA_TITLE = "extra_title"

    const val REQ_PERMISSION = 801
}
