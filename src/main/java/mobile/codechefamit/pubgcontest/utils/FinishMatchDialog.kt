/*
 * Shows a confirmation dialog with a cancel button and a finish button, and passes each tap to a
 * FinishMatchListener. Each button calls its listener method first and then dismisses the dialog,
 * so the caller is told before the dialog closes.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import mobile.codechefamit.pubgcontest.R

class FinishMatchDialog(context: Context, private var listener: FinishMatchListener) : Dialog(context, R.style.Theme_Dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_match_stop)

        val lp = window!!.attributes

        window?.attributes = lp
        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog frame behind it.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<LatoBoldTextView>(R.id.tv_cancel).setOnClickListener {
            listener.onCancel()
            dismiss()
        }
        findViewById<LatoBoldTextView>(R.id.tv_finish).setOnClickListener {
            listener.onFinish()
            dismiss()
        }
    }
}
