/*
 * Callbacks for StartMatchDialog's submit, delete and edit buttons, each sent before the dialog is
 * dismissed.
 */
package mobile.codechefamit.pubgcontest.utils

interface StartMatchListener {
    fun onSubmitClicked(roomId: String, password: String, youtubeId:String)
    fun onDeleteClicked()
    fun onEditMatch()
}
