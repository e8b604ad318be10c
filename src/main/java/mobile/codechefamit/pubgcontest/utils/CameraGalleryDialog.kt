/*
 * Asks whether an image should come from the camera or the gallery, reports the choice to a
 * CameraGalleryListener, then closes. It keeps no state of its own. Each button makes exactly one
 * listener call and then dismisses the dialog.
 */
package mobile.codechefamit.pubgcontest.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import mobile.codechefamit.pubgcontest.R

class CameraGalleryDialog(context: Context, private var listener: CameraGalleryListener) : Dialog(context, R.style.Theme_Dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requesting the no-title feature after setContentView would throw, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_camera_gallery)
        val layoutParams = window!!.attributes
        window!!.attributes = layoutParams
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<LatoBoldTextView>(R.id.tv_camera).setOnClickListener {
            listener.onCameraClicked()
            dismiss()
        }

        findViewById<LatoBoldTextView>(R.id.tv_gallery).setOnClickListener {
            listener.onGalleryClicked()
            dismiss()
        }
    }
}
