/*
 * Receives the single choice the user makes in AddDialog's two-option menu.
 */
package mobile.codechefamit.pubgcontest.utils

interface AddListener {
    fun onAddBalance()
    fun onAddMatch()
}
