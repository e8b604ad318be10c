/*
 * Callbacks from FinishMatchDialog, one per button, sent before it dismisses itself.
 */
package mobile.codechefamit.pubgcontest.utils

interface FinishMatchListener {
    fun onCancel()
    fun onFinish()
}
