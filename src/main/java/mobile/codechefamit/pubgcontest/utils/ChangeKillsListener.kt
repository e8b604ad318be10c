/*
 * Receives ChangeKillsDialog's result: either a new kill count or a player id.
 */
package mobile.codechefamit.pubgcontest.utils

interface ChangeKillsListener {
    fun onSubmitClicked(kills: Long)
    fun onCopy(playerId: String)
    fun onRemove(playerId: String)
}
