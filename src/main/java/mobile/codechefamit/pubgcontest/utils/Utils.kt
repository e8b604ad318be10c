/*
 * Gathers stateless helpers that screens call directly, on connectivity, input checks, list
 * sizing, permissions, upload names and Uri paths. None depends on another except the plain-call
 * twins, which delegate to their extension forms; JvmName keeps each pair's JVM signatures apart.
 */
package mobile.codechefamit.pubgcontest.utils

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ListView
import java.util.UUID

/** Whether the active network is connected. */
fun Context.isNetworkAvailable(): Boolean {
    // A missing service and the lack of an active network both end as null, which the == true
    // comparison turns into false.
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return manager?.activeNetworkInfo?.isConnected == true
}

/** Checks the text as it is: it is not trimmed, so spaces make it invalid. */
fun CharSequence.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Both functions would compile to the static isValidEmail(CharSequence) in UtilsKt, so this one
 * takes another JVM name; Kotlin callers are unaffected.
 */
@JvmName("isValidEmailOf")
fun isValidEmail(target: CharSequence): Boolean = target.isValidEmail()

/** Clears the field's error as the user types; the text itself is never changed. */
fun EditText.addTextWatcher() {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any edit, even a deletion, removes the error that validation set.
            error = null
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}

/**
 * Sets the list's height to all its rows plus dividers, so the whole list shows inside a scroll.
 * Must run after the adapter is set.
 */
fun ListView.setListViewHeightBasedOnItems() {
    val listAdapter = adapter ?: return
    // Before the first layout the width is 0, so rows get unbounded width; after that they wrap
    // within the list's width.
    val widthSpec = View.MeasureSpec.makeMeasureSpec(width,
            if (width > 0) View.MeasureSpec.AT_MOST else View.MeasureSpec.UNSPECIFIED)
    var totalHeight = 0
    for (i in 0 until listAdapter.count) {
        val item = listAdapter.getView(i, null, this)
        item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED)
        totalHeight += item.measuredHeight
    }
    // Dividers fall only between rows: 3 rows of 40 px with 2 px dividers and no padding give 120
    // + 4 = 124, and an empty adapter gives just the padding.
    layoutParams.height = totalHeight + dividerHeight * maxOf(listAdapter.count - 1, 0) +
            paddingTop + paddingBottom
    requestLayout()
}

/**
 * True when the camera and storage permissions are granted; otherwise requests the missing ones
 * with Constants.REQ_PERMISSION and returns false.
 */
@JvmName("checkAndRequestPermissionsOf")
fun Activity.checkAndRequestPermissions(): Boolean {
    val missing = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    // Only the permissions not yet granted are requested; false means the answer arrives later in
    // onRequestPermissionsResult with this request code.
    if (missing.isEmpty()) return true
    ActivityCompat.requestPermissions(this, missing.toTypedArray(), Constants.REQ_PERMISSION)
    return false
}

fun checkAndRequestPermissions(activity: Activity): Boolean = activity.checkAndRequestPermissions()

/** A random name for an uploaded file. */
fun getRandomString(): String = UUID.randomUUID().toString()

/**
 * The file path of a file or content Uri; for a content Uri without a DATA column, the Uri's path.
 * Empty for a null Uri.
 */
fun getRealPathFromURI(context: Context, uri: Uri?): String {
    if (uri == null) return ""
    // A Uri with no scheme or with the file scheme already carries the path.
    if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: ""
    val column = MediaStore.Images.Media.DATA
    // query may return null; use closes the cursor on every exit, including the return inside the
    // block.
    context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(column)
        // An absent column (index -1), an empty cursor or a null value all fall through to the
        // Uri's path.
        if (index >= 0 && cursor.moveToFirst()) {
            cursor.getString(index)?.let { return it }
        }
    }
    return uri.path ?: ""
}
