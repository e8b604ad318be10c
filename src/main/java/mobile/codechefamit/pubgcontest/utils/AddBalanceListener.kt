/*
 * Callback that receives the trimmed e-mail and parsed amount from AddBalanceDialog.
 */
package mobile.codechefamit.pubgcontest.utils

interface AddBalanceListener {
    fun onSubmitClicked(email: String, balance: Long)
}
