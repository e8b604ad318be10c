/*
 * Three match states. The enum is Serializable, so a value can go into an Intent or a Bundle.
 */
package mobile.codechefamit.pubgcontest.utils

import java.io.Serializable

enum class Matches : Serializable{
    LISTED,
    ONGOING,
    FINISHED
}
