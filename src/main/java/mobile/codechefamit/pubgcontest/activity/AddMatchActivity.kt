/*
 * Runs a form that creates a match record in Firebase Realtime Database, or edits one when started
 * with an "extra_match_id" extra, in which case the stored match is read once and prefilled. A
 * banner picked from the camera or the gallery goes through a 16:9 crop and is shown in iv_banner.
 * At submit, if iv_banner holds a bitmap, that bitmap is compressed to JPEG and uploaded to
 * Firebase Storage, and its download URL becomes the match's banner. Otherwise the stored
 * bannerImage is kept. createMatch then writes the match and closes the screen on success.
 * mCurrentPhotoPath is the state shared across the camera, crop and instance-state steps.
 */
package mobile.codechefamit.pubgcontest.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.ImageView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_match.*

import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.utils.CameraGalleryDialog
import mobile.codechefamit.pubgcontest.utils.CameraGalleryListener
import mobile.codechefamit.pubgcontest.utils.Matches
import mobile.codechefamit.pubgcontest.utils.TypeDialog
import mobile.codechefamit.pubgcontest.utils.TypeListener
import mobile.codechefamit.pubgcontest.utils.Types
import mobile.codechefamit.pubgcontest.utils.VersionDialog
import mobile.codechefamit.pubgcontest.utils.VersionListener
import mobile.codechefamit.pubgcontest.utils.Versions
import mobile.codechefamit.pubgcontest.utils.checkAndRequestPermissions
import mobile.codechefamit.pubgcontest.utils.getRandomString
import mobile.codechefamit.pubgcontest.utils.getRealPathFromURI

/**
 * Uses PUBGContest.showLoader before each network step, and every success or failure callback of
 * that step hides the loader again.
 */
class AddMatchActivity : AppCompatActivity() {

    /**
     * Root of the realtime database; onCreate assigns it before getMatchDetails or any submit can
     * read it, as lateinit requires.
     */
    private lateinit var database: DatabaseReference
    /**
     * Root of the default storage bucket; uploadBanner writes banners under its "images/" child.
     */
    private val storageRef = FirebaseStorage.getInstance().reference
    /**
     * Set by createImageFile to the camera's output file and read on REQUEST_TAKE_PHOTO to build
     * the content URI for cropping. After a crop it holds the cropped file's path.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Null means create mode and non-null means edit mode; both getMatchDetails and createMatch
     * branch on it.
     */
    private var matchKey: String? = null

    /**
     * Defaults used unless VersionDialog or a loaded match replaces them, so submit never needs a
     * null check here.
     */
    private var version: Versions = Versions.TPP
    private var type: Types = Types.Solo
    /**
     * Stays null until both picker dialogs finish or a match loads. Both of this code's writes to
     * et_time also set date, which submit relies on when it calls date!! after verify checks only
     * et_time's text.
     */
    private var date: Calendar? = null
    // The stored banner in edit mode, kept when no new banner is shown at submit
    private var bannerImage = ""

    companion object {
        /**
         * Request codes that tell camera results from gallery results in onActivityResult; the
         * crop step returns under CropImage's own code.
         */
        const val REQUEST_TAKE_PHOTO = 1
        const val REQUEST_GET_PHOTO = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_match)
        // Must come before getMatchDetails below, which reads database.
        database = FirebaseDatabase.getInstance().reference
        // The camera's file, when the activity was recreated while the camera was open
        mCurrentPhotoPath = savedInstanceState?.getString("photo_path")

        // A missing extra or a missing key both leave matchKey null, so the screen starts in
        // create mode.
        matchKey = intent.extras?.getString("extra_match_id")
        if (matchKey != null) getMatchDetails()

        window.setBackgroundDrawableResource(R.color.colorBlackLight)

        setViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this, a recreation while the camera is open would lose the file path, and
        // mCurrentPhotoPath!! in onActivityResult would throw.
        outState.putString("photo_path", mCurrentPhotoPath)
    }

    /**
     * Makes one read of matches/<matchKey>. If the snapshot does not map to a Match, the form
     * stays empty, and the loader is hidden in either case.
     */
    private fun getMatchDetails() {
        PUBGContest.showLoader(this)
        val reference = database.child("matches")
        reference.child(matchKey!!).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                PUBGContest.hideLoader(this@AddMatchActivity)
            }

            override fun onDataChange(p0: DataSnapshot) {
                PUBGContest.hideLoader(this@AddMatchActivity)
                val match = p0.getValue(Match::class.java)
                if (match != null) {
                    et_title.setText(match.title)
                    // Same pattern as showDateTimePicker: day/month/year, then 12-hour time with
                    // an AM/PM marker.
                    et_time.text =
                        SimpleDateFormat("dd/MM/yyyy 'at' hh:mm a", Locale.getDefault()).format(
                                    Date(match.time))
                    date = Calendar.getInstance()
                    date?.timeInMillis = match.time
                    // Prize and fee fields are stored as strings and written back trimmed at
                    // submit.
                    et_win_price.setText(match.winPrice)
                    et_per_kill.setText(match.perKill)
                    et_entry_fee.setText(match.entryFee)
                    // Stored as a number and shown as text; submit parses it back with toLong, so
                    // the field's text must be a valid Long.
                    et_total_players.setText(match.totalPlayers.toString())
                    et_version.text = match.version.name
                    et_type.text = match.type.name
                    version = match.version
                    type = match.type
                    et_map.setText(match.map)
                    // Kept so that an edit submitted without a displayed banner bitmap writes the
                    // existing URL back unchanged.
                    bannerImage = match.bannerImage
                    if (match.bannerImage.isNotEmpty())
                        Picasso.get().load(match.bannerImage).into(iv_banner)
                }
            }
        })
    }

    private fun setViews() {
        iv_back.setOnClickListener {
            onBackPressed()
        }

        et_time.setOnClickListener {
            showDateTimePicker()
        }

        iv_banner.setOnClickListener {
            // The popup opens only when checkAndRequestPermissions returns true; otherwise this
            // tap does nothing more.
            if (checkAndRequestPermissions())
                openPopUp()
        }

        et_version.setOnClickListener {
            VersionDialog(this, object : VersionListener {
                override fun onSelected(version: Versions) {
                    et_version.text = version.name
                    // Qualified because the listener's parameter shadows the activity's version
                    // field.
                    this@AddMatchActivity.version = version
                }
            }).show()
        }

        et_type.setOnClickListener {
            TypeDialog(this, object : TypeListener {
                override fun onSelected(types: Types) {
                    et_type.text = types.name
                    type = types
                }
            }).show()
        }

        tv_submit.setOnClickListener {
            if (verify()) {
                PUBGContest.showLoader(this)
                // With a bitmap shown, the Match is built later inside uploadBanner's callback
                // using the new URL. Without one, it is built right away with the stored
                // bannerImage.
                if (hasImage(iv_banner)) {
                    uploadBanner()
                } else {
                    val match = Match(
                        et_title.text.toString().trim(),
                        date!!.timeInMillis,
                        et_win_price.text.toString().trim(),
                        et_per_kill.text.toString().trim(),
                        et_entry_fee.text.toString().trim(),
                        type,
                        version,
                        et_map.text.toString().trim(),
                        et_total_players.text.toString().toLong(),
                        bannerImage,
                        Matches.LISTED
                    )
                    createMatch(match)
                }
            }
        }

    }

    /**
     * Checks fields in form order and stops at the first empty one, showing a single toast. Only
     * emptiness is checked here.
     */
    private fun verify(): Boolean {

        if (et_title.text.isEmpty()) {
            Toast.makeText(this, "Title is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_time.text.isEmpty()) {
            Toast.makeText(this, "Date and Time is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_win_price.text.isEmpty()) {
            Toast.makeText(this, "Winning Prize is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_per_kill.text.isEmpty()) {
            Toast.makeText(this, "Per Kill Prize is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_entry_fee.text.isEmpty()) {
            Toast.makeText(this, "Entry Fee is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_total_players.text.isEmpty()) {
            Toast.makeText(this, "Total Players is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_map.text.isEmpty()) {
            Toast.makeText(this, "Map is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    /**
     * Chains two dialogs. The time dialog opens only from the date dialog's callback, and both
     * start at the current moment. Cancelling either dialog leaves date and et_time unchanged.
     */
    private fun showDateTimePicker() {
        val currentDate = Calendar.getInstance()
        // The picked time replaces date only once both dialogs are set. Only date, hour and
        // minute are overwritten, so seconds and milliseconds keep their values from this moment.
        val picked = Calendar.getInstance()
        DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                picked.set(year, monthOfYear, dayOfMonth)
                // The final false argument selects 12-hour mode, matching the "hh:mm a" display
                // pattern.
                TimePickerDialog(
                    this,
                    TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        picked.set(Calendar.MINUTE, minute)
                        // A new Calendar is made on each call, so assigning it here cannot change
                        // a date already in use.
                        date = picked
                        et_time.text =
                            SimpleDateFormat(
                                "dd/MM/yyyy 'at' hh:mm a",
                                Locale.getDefault()
                            ).format(
                                Date(date!!.timeInMillis)
                            )
                    },
                    currentDate.get(Calendar.HOUR_OF_DAY),
                    currentDate.get(Calendar.MINUTE),
                    false
                ).show()
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DATE)
        ).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, such as a cancelled camera or crop, are ignored. The
        // banner and mCurrentPhotoPath then keep their values.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_TAKE_PHOTO -> {
                    // Rebuilds the same content URI that takePicture gave the camera, using the
                    // same provider authority, from the path saved by createImageFile.
                    val photoURI = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".utils.provider", File(mCurrentPhotoPath!!)
                    )
                    // Guidelines are on and the aspect ratio is locked to 16:9. The result comes
                    // back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(photoURI)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(16, 9)
                        .start(this)
                }
                REQUEST_GET_PHOTO -> {
                    CropImage.activity(data?.data)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(16, 9)
                        .start(this)
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result = CropImage.getActivityResult(data)
                    val resultUri = result.uri
                    // Turns the crop's URI into a file path, which Picasso loads as a File.
                    val realPath = getRealPathFromURI(this, resultUri)
                    val imageFile = File(realPath)
                    mCurrentPhotoPath = realPath
                    // Displaying the bitmap in iv_banner is what makes hasImage true at submit, so
                    // this image is the one uploadBanner sends.
                    Picasso.get()
                        .load(imageFile)
                        .placeholder(R.drawable.user)
                        .fit()
                        .into(iv_banner)
                }
            }
        }
    }

    private fun openPopUp() {
        CameraGalleryDialog(this, object : CameraGalleryListener {
            override fun onCameraClicked() {
                takePicture()
            }

            override fun onGalleryClicked() {
                val pictureIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                // Limits the picker to images; the chooser lets the user pick which app handles
                // the request.
                pictureIntent.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(pictureIntent, getString(R.string.pick_from)),
                    REQUEST_GET_PHOTO
                )
            }

        }).show()
    }

    /**
     * Does nothing if no app handles image capture. The camera writes the full-size photo into the
     * file passed through EXTRA_OUTPUT, so the photo is read from that path and not from the
     * result intent.
     */
    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // On failure only the exception message is shown and the camera is not started.
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
            }
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".utils.provider", photoFile
                )
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    photoURI
                )
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    /**
     * Builds a name from "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile adds a
     * unique part and ".jpg", so two photos taken in the same second still get distinct files in
     * the public Pictures directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Sends whatever bitmap iv_banner is showing, which hasImage has already confirmed is a
     * BitmapDrawable. The work runs in two async steps, first the upload and then the download-URL
     * lookup. A failure in either step hides the loader and shows the error message.
     */
    private fun uploadBanner() {
        iv_banner.isDrawingCacheEnabled = true
        iv_banner.buildDrawingCache()
        val bitmap = (iv_banner.drawable as BitmapDrawable).bitmap
        val baos = ByteArrayOutputStream()
        // Quality 100 is the JPEG encoder's highest setting, giving the largest output for a given
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val data = baos.toByteArray()
        val imageName = getRandomString() + ".jpg"
        // Each upload gets a new object name, so earlier banners are never overwritten here.
        val picsRef: StorageReference = storageRef.child("images/$imageName")
        val uploadTask: UploadTask = picsRef.putBytes(data)
        uploadTask.addOnFailureListener {
            PUBGContest.hideLoader(this@AddMatchActivity)
            Toast.makeText(this@AddMatchActivity, it.message, Toast.LENGTH_LONG).show()
        }.addOnSuccessListener {
            // The match is written only after the URL lookup succeeds, so a stored bannerImage
            // always points to a finished upload.
            it.storage.downloadUrl.addOnSuccessListener { uri ->
                val match = Match(
                    et_title.text.toString().trim(),
                    date!!.timeInMillis,
                    et_win_price.text.toString().trim(),
                    et_per_kill.text.toString().trim(),
                    et_entry_fee.text.toString().trim(),
                    type,
                    version,
                    et_map.text.toString().trim(),
                    et_total_players.text.toString().toLong(),
                    uri.toString(),
                    Matches.LISTED
                )
                createMatch(match)
            }.addOnFailureListener {
                PUBGContest.hideLoader(this@AddMatchActivity)
                Toast.makeText(this@AddMatchActivity, it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun createMatch(match: Match) {

        // With no match id a new child key is generated under "matches"; in edit mode only the
        // form's fields are rewritten, so the match keeps its status, players and live details.
        val reference: DatabaseReference = if (matchKey == null)
            database.child("matches").push()
        else
            database.child("matches").child(matchKey!!)

        (if (matchKey == null) reference.setValue(match) else reference.updateChildren(mapOf(
            "title" to match.title, "time" to match.time, "winPrice" to match.winPrice,
            "perKill" to match.perKill, "entryFee" to match.entryFee, "type" to match.type,
            "version" to match.version, "map" to match.map, "totalPlayers" to match.totalPlayers,
            "bannerImage" to match.bannerImage)))
            .addOnSuccessListener {
                // Closes the form on success; the toast is shown in both create and edit modes.
                PUBGContest.hideLoader(this@AddMatchActivity)
                this@AddMatchActivity.onBackPressed()
                Toast.makeText(this@AddMatchActivity, "Added match successfully.", Toast.LENGTH_LONG)
                    .show()
            }
            .addOnFailureListener {
                // The form is left as filled in, so the user can submit again. After a banner
                // upload, a retry uploads the image again under a new name.
                PUBGContest.hideLoader(this@AddMatchActivity)
                Toast.makeText(this@AddMatchActivity, "Add match failed.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Returns true only for a BitmapDrawable with a non-null bitmap. An empty view or any other
     * drawable type counts as no image.
     */
    private fun hasImage(view: ImageView): Boolean {
        val drawable = view.drawable
        return drawable is BitmapDrawable && drawable.bitmap != null
    }

}
