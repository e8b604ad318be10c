/*
 * Shows a dialog with no title that offers the two camera perspectives. Each option view is bound
 * to one Versions value, and a tap hands it to the VersionListener given at construction, then
 * closes the dialog.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import mobile.codechefamit.pubgcontest.R

/**
 * Offers one choice per Versions value; a tap reports it and dismisses the dialog.
 */
class VersionDialog(context: Context, private var listener: VersionListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede setContentView, otherwise requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_version)
        // A transparent background lets the layout define the visible shape.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Each id must name a LatoBoldTextView in dialog_version, or the setOnClickListener call
        // throws on the missing view.
        mapOf(R.id.tv_tpp to Versions.TPP, R.id.tv_fpp to Versions.FPP)
            .forEach { (id, version) ->
                findViewById<LatoBoldTextView>(id).setOnClickListener {
                    // The listener runs before dismissal, while the dialog is still shown.
                    listener.onSelected(version)
                    dismiss()
                }
            }
    }
}
