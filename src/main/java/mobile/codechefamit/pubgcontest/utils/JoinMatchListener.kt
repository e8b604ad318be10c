/*
 * Receives the trimmed, non-empty IGN once JoinMatchDialog's submit check passes.
 */
package mobile.codechefamit.pubgcontest.utils

interface JoinMatchListener {
    fun onSubmitClicked(ign:String)
}
