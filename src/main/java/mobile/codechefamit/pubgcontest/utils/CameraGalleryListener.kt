/*
 * Receives which image source the user picked in CameraGalleryDialog.
 */
package mobile.codechefamit.pubgcontest.utils

interface CameraGalleryListener {
    fun onCameraClicked()
    fun onGalleryClicked()
}
