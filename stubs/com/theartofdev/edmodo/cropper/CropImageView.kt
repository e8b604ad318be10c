// Stand-in for the image cropper's CropImageView: only its Guidelines setting, which
// CropImageActivity accepts and does not draw (it has no screen).
package com.theartofdev.edmodo.cropper

object CropImageView {
    /**
     * Only ON exists here; the library also has OFF and ON_TOUCH.
     */
    enum class Guidelines {
        ON
    }
}
