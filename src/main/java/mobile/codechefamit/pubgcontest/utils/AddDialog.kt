/*
 * Offers a two-option menu, add match or add balance, and reports the tapped option to an
 * AddListener before closing. Each click calls the listener before dismiss, so the callback runs
 * while the dialog is still showing.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import kotlinx.android.synthetic.main.dialog_add.*

import mobile.codechefamit.pubgcontest.R

class AddDialog(context: Context, private var listener: AddListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-title feature must be requested before setContentView, so it comes right after
        // super.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_add)
        val layoutParams = window!!.attributes
        window!!.attributes = layoutParams
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        tv_add_match.setOnClickListener {
            listener.onAddMatch()
            dismiss()
        }

        tv_add_balance.setOnClickListener {
            listener.onAddBalance()
            dismiss()
        }
    }
}
