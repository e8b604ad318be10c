// Stand-in for the image cropper's CropImage: builds the request that starts CropImageActivity
// for CROP_IMAGE_ACTIVITY_REQUEST_CODE and reads the cropped image's Uri from its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    internal const val EXTRA_ASPECT_X = "aspect_x"
    internal const val EXTRA_ASPECT_Y = "aspect_y"

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /**
     * Without data this gives a result whose uri is Uri.EMPTY; the library returns null then and
     * reads its result from an extra.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data?.data ?: Uri.EMPTY)

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var aspectX = 0
        private var aspectY = 0

        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            aspectX = aspectRatioX
            aspectY = aspectRatioY
        }

        fun start(activity: Activity) = activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE)

        fun start(context: Context, fragment: Fragment) =
                fragment.startActivityForResult(intent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE)

        private fun intent(context: Context) = Intent(context, CropImageActivity::class.java)
                .setData(source)
                .putExtra(EXTRA_ASPECT_X, aspectX)
                .putExtra(EXTRA_ASPECT_Y, aspectY)
    }

    class ActivityResult internal constructor(val uri: Uri)
}
