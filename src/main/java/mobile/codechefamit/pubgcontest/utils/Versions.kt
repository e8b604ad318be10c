/*
 * Lists the camera perspectives; being Serializable, a value can travel as a Bundle or Intent
 * extra.
 */
package mobile.codechefamit.pubgcontest.utils

import java.io.Serializable

/**
 * Match camera perspectives. Firebase stores a value by its name, so renaming one breaks stored
 * matches.
 */
enum class Versions : Serializable {
    TPP,
    FPP
}
