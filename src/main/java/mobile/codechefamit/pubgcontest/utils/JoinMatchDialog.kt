/*
 * Asks for an IGN in a dialog and hands the trimmed text to a JoinMatchListener. Tapping submit
 * runs verify first. A non-empty value reaches onSubmitClicked, and then the dialog dismisses. An
 * empty value shows a toast and leaves the dialog open for another try.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Toast
import mobile.codechefamit.pubgcontest.R

class JoinMatchDialog(context: Context, private var listener: JoinMatchListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_ign)

        val lp = window!!.attributes

        window?.attributes = lp
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<LatoBoldTextView>(R.id.tv_submit_ign).setOnClickListener {
            if (verify()) {
                listener.onSubmitClicked(findViewById<LatoSemiBoldEditText>(R.id.et_ign).text.toString().trim())

                dismiss()
            }
        }
    }

    /**
     * The text is trimmed before the check, so input made only of spaces, such as "   ", counts as
     * empty and is rejected.
     */
    private fun verify(): Boolean {
        var valid = true
        val ign = findViewById<LatoSemiBoldEditText>(R.id.et_ign).text.toString().trim()

        if (ign.isEmpty()) {
            valid = false
            Toast.makeText(context, "IGN is empty.", Toast.LENGTH_LONG).show()
        }

        return valid
    }
}
