/*
 * Carries the perspective picked in VersionDialog back to the screen that opened it.
 */
package mobile.codechefamit.pubgcontest.utils

/**
 * Receives the version chosen in VersionDialog, one call per tap.
 */
interface VersionListener {
    fun onSelected(version: Versions)
}
