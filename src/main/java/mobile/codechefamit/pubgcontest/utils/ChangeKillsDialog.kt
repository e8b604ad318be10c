/*
 * Edits one player's kill count, or acts on the player by id, and reports the action to a
 * ChangeKillsListener. onCreate fills the field with the current count. When isWinners is true it
 * hides the kills field and the submit button and relabels the second button as remove. That
 * button calls onRemove in winners mode and onCopy otherwise, always passing the player's id.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast

import kotlinx.android.synthetic.main.dialog_change_kills.*

import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.Player

class ChangeKillsDialog(context: Context, private val player: Player, private val isWinners: Boolean, private var listener: ChangeKillsListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_change_kills)
        val layoutParams = window!!.attributes
        window!!.attributes = layoutParams
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        et_kills.setText(player.kills.toString())
        // Puts the cursor after the prefilled digits, so typing appends to the number. For
        // example, with "12" the cursor goes to position 2.
        et_kills.setSelection(et_kills.text.length)

        findViewById<LatoBoldTextView>(R.id.tv_submit_kills).setOnClickListener {
            if (verify()) {
                listener.onSubmitClicked(et_kills.text.toString().toLong())
                dismiss()
            }
        }

        if (isWinners) {
            tv_or.visibility = View.GONE
            et_kills.visibility = View.GONE
            tv_submit_kills.visibility = View.GONE
            tv_winner.text = context.getString(R.string.remove)
            tv_title.text = context.getString(R.string.remove_player)
        }

        tv_winner.setOnClickListener {
            if (isWinners) listener.onRemove(player.id) else listener.onCopy(player.id)
            dismiss()
        }
    }

    /**
     * Rejects only blank input. For example, "  " trims to empty and shows a toast.
     */
    private fun verify(): Boolean {
        return if (et_kills.text.toString().trim().isEmpty()) {
            Toast.makeText(context, "Kills can not be empty.", Toast.LENGTH_LONG).show()
            false
        } else true
    }
}
