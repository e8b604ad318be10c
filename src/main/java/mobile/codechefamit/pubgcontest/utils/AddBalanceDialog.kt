/*
 * Shows a form for an e-mail address and an amount, and passes both to an AddBalanceListener only
 * when the checks pass. onCreate builds a title-less window with a transparent background and
 * wires the submit button. verify checks the fields in a fixed order and shows a toast for the
 * first failure only. The dialog closes only after a successful submit.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Toast

import kotlinx.android.synthetic.main.dialog_add_balance.*

import mobile.codechefamit.pubgcontest.R

class AddBalanceDialog(context: Context, private var listener: AddBalanceListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which Android enforces at
        // runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_add_balance)
        val layoutParams = window!!.attributes
        window!!.attributes = layoutParams
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<LatoBoldTextView>(R.id.tv_submit_balance).setOnClickListener {
            if (verify()) {
                // Both values are trimmed again here, matching what verify checked.
                listener.onSubmitClicked(et_email_add.text.toString().trim(), et_balance.text.toString().trim().toLong())
                dismiss()
            }
        }
    }

    /**
     * The checks run in order: empty balance, then empty e-mail, then e-mail format. For example,
     * leaving both fields empty shows only the balance toast.
     */
    private fun verify(): Boolean {
        return when {
            et_balance.text.toString().trim().isEmpty() -> {
                Toast.makeText(context, "Balance can not be empty.", Toast.LENGTH_LONG).show()
                false
            }
            et_email_add.text.toString().trim().isEmpty() -> {
                Toast.makeText(context, "E-mail can not be empty.", Toast.LENGTH_LONG).show()
                false
            }
            !isValidEmail(et_email_add.text) -> {
                Toast.makeText(context, "E-mail is not valid.", Toast.LENGTH_LONG).show()
                false
            }
            else -> true
        }
    }
}
