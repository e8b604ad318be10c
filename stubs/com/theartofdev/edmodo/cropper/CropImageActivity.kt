// Stand-in for the image cropper's CropImageActivity, without a screen: reads the image at the
// given Uri, crops it centred to the asked aspect ratio (whole image when none), writes it as a
// JPEG in cacheDir and returns RESULT_OK with the file's Uri as the result's data.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = contentResolver.openInputStream(intent.data!!)!!.use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Not an image: ${intent.data}")
            val cropped = crop(source, intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0))
            val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } catch (e: Exception) {
            // The library reports a failed crop with its own error result code and the exception;
            // here it looks like the user cancelled.
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun crop(source: Bitmap, aspectX: Int, aspectY: Int): Bitmap {
        if (aspectX <= 0 || aspectY <= 0) return source
        var width = source.width
        var height = source.height
        if (width.toLong() * aspectY > height.toLong() * aspectX) {
            width = (height.toLong() * aspectX / aspectY).toInt()
        } else {
            height = (width.toLong() * aspectY / aspectX).toInt()
        }
        return Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, maxOf(width, 1), maxOf(height, 1))
    }
}
