/*
 * A dialog that collects a room id, a password and a stream id, and reports the chosen action to a
 * StartMatchListener. Submit forwards the three trimmed fields, but only after verify passes.
 * Delete and edit call their listener methods without any check. Every action calls the listener
 * and then dismisses the dialog. When isDelete is set, the input fields, submit and edit are
 * hidden, while delete stays shown.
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
import mobile.codechefamit.pubgcontest.R

class StartMatchDialog(context: Context, private var listener: StartMatchListener, private val isDelete: Boolean = false) : Dialog(context, R.style.Theme_Dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_match_status)

        val lp = window!!.attributes

        window?.attributes = lp
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // GONE is used rather than INVISIBLE, so the hidden views take up no space in the layout.
        if(isDelete) {
            findViewById<LatoSemiBoldEditText>(R.id.et_room_id).visibility = View.GONE
            findViewById<LatoSemiBoldEditText>(R.id.et_password).visibility = View.GONE
            findViewById<LatoSemiBoldEditText>(R.id.et_stream_id).visibility = View.GONE
            findViewById<LatoBoldTextView>(R.id.tv_submit).visibility = View.GONE
            findViewById<LatoBoldTextView>(R.id.tv_edit_match).visibility = View.GONE
        }

        findViewById<LatoBoldTextView>(R.id.tv_submit).setOnClickListener {
            if (verify()){
                // The stream id is passed as the third argument, youtubeId, and verify never
                // checks it, so it may be empty.
                listener.onSubmitClicked(findViewById<LatoSemiBoldEditText>(R.id.et_room_id).text.toString().trim()
                        , findViewById<LatoSemiBoldEditText>(R.id.et_password).text.toString().trim()
                        , findViewById<LatoSemiBoldEditText>(R.id.et_stream_id).text.toString().trim())

                dismiss()
            }
        }

        findViewById<LatoBoldTextView>(R.id.tv_delete).setOnClickListener {
            listener.onDeleteClicked()
            dismiss()
        }

        findViewById<LatoBoldTextView>(R.id.tv_edit_match).setOnClickListener {
            listener.onEditMatch()
            dismiss()
        }
    }

    private fun verify(): Boolean {
        var valid = true
        var roomId = findViewById<LatoSemiBoldEditText>(R.id.et_room_id).text.toString().trim()
        var password = findViewById<LatoSemiBoldEditText>(R.id.et_password).text.toString().trim()

        // Because of the else-if, only the first missing field is reported. If both fields are
        // empty, only the room id toast shows.
        if (roomId.isEmpty()) {
            valid = false
            Toast.makeText(context, "Room Id is empty.", Toast.LENGTH_LONG).show()
        } else if (password.isEmpty()) {
            valid = false
            Toast.makeText(context, "Password is empty.", Toast.LENGTH_LONG).show()
        }

        return valid
    }
}
