/*
 * Lists the team sizes; being Serializable, a value can travel as a Bundle or Intent extra.
 */
package mobile.codechefamit.pubgcontest.utils

import java.io.Serializable

/**
 * Match team sizes. Firebase stores a value by its name, so renaming one breaks stored matches.
 */
enum class Types : Serializable {
    Solo,
    Duo,
    Squad
}
