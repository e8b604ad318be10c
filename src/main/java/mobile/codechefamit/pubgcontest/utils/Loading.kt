/*
 * Shows and hides a loader dialog for an activity. Each call to show builds a new dialog from the
 * loader layout and stores it in the dialog field. hide dismisses the dialog stored last. It does
 * nothing if show was never called or if that dialog is already closed.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import mobile.codechefamit.pubgcontest.R

class Loading {

    private var dialog: Dialog? = null


    fun show(activity: Activity) {
        dialog = Dialog(activity)
        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_loader, null)

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(layout)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Taps outside the dialog do not close it, so the loader stays up until hide is called.
        dialog?.setCanceledOnTouchOutside(false)

        if (!dialog!!.isShowing)
            dialog?.show()
    }

    fun hide(activity: Activity) {
        if (dialog != null) {
            if (dialog!!.isShowing)
                dialog!!.dismiss()
        }
    }
}
