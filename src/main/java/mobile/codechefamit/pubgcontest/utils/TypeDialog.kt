/*
 * Shows a dialog with no title that offers the three team sizes. Each option view is bound to one
 * Types value, and a tap hands that value to the TypeListener given at construction, then closes
 * the dialog.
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
 * Offers one choice per Types value; a tap reports it and dismisses the dialog.
 */
class TypeDialog(context: Context, private var listener: TypeListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede setContentView, otherwise requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_type)
        // A transparent background lets the layout define the visible shape.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Each id must name a LatoBoldTextView in dialog_type, or the setOnClickListener call
        // throws on the missing view.
        mapOf(R.id.tv_solo to Types.Solo, R.id.tv_duo to Types.Duo, R.id.tv_squad to Types.Squad)
            .forEach { (id, types) ->
                findViewById<LatoBoldTextView>(id).setOnClickListener {
                    // The listener is told before dismissal, so it runs while the dialog is still
                    // shown.
                    listener.onSelected(types)
                    dismiss()
                }
            }
    }
}
