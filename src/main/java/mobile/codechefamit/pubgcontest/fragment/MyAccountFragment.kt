/*
 * Shows the signed-in user's profile screen: name, picture, a live wallet balance, and totals
 * built from finished matches, with buttons that open the wallet, web pages or log out.
 * onCreateView gets the Firebase handles and the user cached in Hawk. onViewCreated wires the
 * clicks and attaches two database listeners, which onDestroyView removes. Changing the picture
 * runs a chain of activity results: camera or gallery, then a square crop, then Picasso loading
 * the cropped file, whose success calls uploadImage. uploadImage sends the image to Firebase
 * Storage, saves its download URL in picUrl and its storage path in deleteFile, and deletes the
 * file that deleteFile named before.
 */
package mobile.codechefamit.pubgcontest.fragment

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_account.*
import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.WalletActivity
import mobile.codechefamit.pubgcontest.activity.WebViewActivity
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.CameraGalleryDialog
import mobile.codechefamit.pubgcontest.utils.CameraGalleryListener
import mobile.codechefamit.pubgcontest.utils.Matches
import mobile.codechefamit.pubgcontest.utils.checkAndRequestPermissions
import mobile.codechefamit.pubgcontest.utils.getRandomString
import mobile.codechefamit.pubgcontest.utils.getRealPathFromURI

class MyAccountFragment : Fragment() {

    companion object {
        /**
         * Request codes for the camera and gallery intents; onActivityResult tells them apart from
         * each other and from the crop library's own request code.
         */
        const val REQUEST_TAKE_PHOTO = 1
        const val REQUEST_GET_PHOTO = 2

        fun newInstance() = MyAccountFragment()
    }

    /**
     * Set in onAttach by casting the host activity, so this fragment can only be attached to a
     * HomeActivity.
     */
    private lateinit var homeActivity: HomeActivity
    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference
    val storageRef: StorageReference = FirebaseStorage.getInstance().reference
    private lateinit var user: User
    /**
     * Path of the camera's target file, set by createImageFile before the camera starts and read
     * when REQUEST_TAKE_PHOTO returns; a crop result later replaces it with the cropped file's
     * path.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Running totals shown in the stats views; each qualifying match delivered by the
     * finished-matches listener adds to them.
     */
    private var totalMatches: Long = 0
    private var totalKills: Long = 0
    private var totalAmount: Long = 0
    // The listeners onViewCreated adds, with the queries they were added to, removed with the view
    private lateinit var balanceRef: DatabaseReference
    private lateinit var balanceListener: ValueEventListener
    private lateinit var finishedQuery: Query
    private lateinit var finishedListener: ChildEventListener

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        homeActivity = activity as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        database = FirebaseDatabase.getInstance().reference
        auth = FirebaseAuth.getInstance()
        // The cached User is read before the view exists; onViewCreated fills the name and picture
        // from it, and later code updates it and writes it back to Hawk.
        user = Hawk.get("user")
        // The camera's file, when the fragment was recreated while the camera was open
        savedInstanceState?.getString("photo_path")?.let { mCurrentPhotoPath = it }
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets REQUEST_TAKE_PHOTO still find the camera's file after the fragment is recreated
        // while the camera app is in front.
        outState.putString("photo_path", mCurrentPhotoPath)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cv_logout.setOnClickListener {
            PUBGContest.logout()
        }

        cv_privacy.setOnClickListener {
            startActivity(Intent(homeActivity, WebViewActivity::class.java)
                    .putExtra("extra_title", "Privacy Policy")
                    .putExtra("extra_url", "http://tournament-app.example/privacy-policy-2/"))
        }

        cv_tnc.setOnClickListener {
            startActivity(Intent(homeActivity, WebViewActivity::class.java)
                    .putExtra("extra_title", "Terms and Conditions")
                    .putExtra("extra_url", "http://tournament-app.example/terms-of-use/"))
        }

        cv_wallet.setOnClickListener {
            startActivity(Intent(homeActivity, WalletActivity::class.java))
        }

        iv_edit.setOnClickListener {
            // The chooser opens only when checkAndRequestPermissions returns true; otherwise this
            // tap does nothing more here.
            if (checkAndRequestPermissions(homeActivity))
                openPopUp()
        }

        tv_profile.text = user.firstName + " " + user.lastName
        // With an empty picUrl, the layout's own image stays in iv_profile.
        if (user.picUrl.isNotEmpty()) {
            Picasso.get().load(user.picUrl).placeholder(R.drawable.user).fit().into(iv_profile)
        }

        // The uid!! means this screen expects a signed-in user; every balance change fires the
        // listener below.
        balanceRef = database.child("users").child(auth.currentUser?.uid!!).child("walletBalance")
        balanceListener = balanceRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The same text goes to this screen and to the host activity's wallet label.
                tv_balance.text = "₹ " + dataSnapshot.value
                homeActivity.changeWalletText("₹ " + dataSnapshot.value)
                // The value is turned into a Long through its string form, so a balance of 250
                // becomes 250L; the cached user is saved again so other Hawk readers see the new
                // balance.
                user.walletBalance = dataSnapshot.value.toString().toLong()
                Hawk.put("user", user)
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        // Only matches whose matchType equals the FINISHED name count toward the stats; a new view's
        // listener counts them all again from zero.
        totalMatches = 0
        totalKills = 0
        totalAmount = 0
        finishedQuery = database.child("matches").orderByChild("matchType").equalTo(Matches.FINISHED.name)
        finishedListener = finishedQuery.addChildEventListener(object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?) {
                        // A finished match counts only when its players node has an entry keyed by
                        // this user's uid.
                        if (dataSnapshot.child("players").child(auth.currentUser?.uid!!).exists()) {
                            tv_matches_played.text = (++totalMatches).toString()
                            var currentPlayer = dataSnapshot.child("players").child(auth.currentUser?.uid!!).getValue(Player::class.java)
                            // The kills from this user's Player entry add to the kill total.
                            totalKills += currentPlayer?.kills!!
                            tv_total_kills.text = totalKills.toString()
                            val currentMatch = dataSnapshot.getValue(Match::class.java)
                            // Winnings add kills times the match's perKill, so 3 kills in a match
                            // paying 10 per kill add 30.
                            totalAmount += currentPlayer.kills!! * currentMatch?.perKill?.toLong()!!
                            tv_amount_won.text = "₹ " + totalAmount
                        }
                    }

                    // Left empty, so edits to a match that was already counted do not change the
                    // totals.
                    override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?) {

                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                    }

                    override fun onChildRemoved(p0: DataSnapshot) {
                    }

                    override fun onCancelled(p0: DatabaseError) {
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching both listeners keeps their callbacks from writing to the views of a destroyed
        // view.
        balanceRef.removeEventListener(balanceListener)
        finishedQuery.removeEventListener(finishedListener)
    }

    private fun openPopUp() {
        CameraGalleryDialog(homeActivity, object : CameraGalleryListener {
            override fun onCameraClicked() {
                takePicture()
            }

            override fun onGalleryClicked() {
                // ACTION_PICK on external images with an image MIME type; the chooser lets the
                // user pick the app, and the result returns as REQUEST_GET_PHOTO.
                val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                photoPickerIntent.type = "image/*"
                startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.pick_from)), REQUEST_GET_PHOTO)
            }
        }).show()
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(homeActivity.packageManager) != null) {
            val photoFile = try {
                createImageFile()
            } catch (ex: IOException) {
                Toast.makeText(homeActivity, ex.message, Toast.LENGTH_LONG).show()
                null
            }

            if (photoFile != null) {
                // The authority string must match a FileProvider declared for this package; the
                // camera app gets a content URI to write into, not a raw file path.
                val photoURI = FileProvider.getUriForFile(homeActivity,
                        "${homeActivity.applicationContext.packageName}.utils.provider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, so none of the steps below runs.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // The crop library's result URI is turned into a filesystem path so Picasso
                    // can load it as a File.
                    mCurrentPhotoPath = getRealPathFromURI(homeActivity, CropImage.getActivityResult(data).uri)
                    val file = File(mCurrentPhotoPath)
                    // The upload waits for Picasso to finish, because uploadImage reads the bitmap
                    // back out of iv_profile.
                    Picasso.get().load(file).placeholder(R.drawable.user).fit().into(iv_profile, object : Callback {
                        override fun onSuccess() {
                            uploadImage()
                        }

                        override fun onError(e: Exception?) {
                            Toast.makeText(homeActivity, e?.message, Toast.LENGTH_LONG).show()
                        }
                    })
                }
                REQUEST_TAKE_PHOTO -> {
                    // Relies on mCurrentPhotoPath, set by createImageFile or restored from the
                    // saved state.
                    val file = File(mCurrentPhotoPath!!)
                    CropImage.activity(FileProvider.getUriForFile(homeActivity,
                            "${homeActivity.applicationContext.packageName}.utils.provider",
                            file))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .start(context!!, this)
                }
                REQUEST_GET_PHOTO -> {
                    // data?.data is the content URI of the picked image, and it goes straight to
                    // the cropper.
                    CropImage.activity(data?.data)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .start(context!!, this)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp prefix combined with createTempFile's random suffix gives a unique name of
        // the form JPEG_<date>_<time>_<digits>.jpg.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The file goes in the shared public Pictures directory, not in app-private storage.
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        // Stored before returning so the camera result handler can find the file.
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    private fun uploadImage() {
        PUBGContest.showLoader(homeActivity)
        iv_profile.isDrawingCacheEnabled = true
        iv_profile.buildDrawingCache()
        // The bitmap is the one Picasso drew, already fitted to the view, and it is compressed to
        // JPEG at quality 100 in memory.
        val bitmap = (iv_profile.drawable as BitmapDrawable).bitmap
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val data = baos.toByteArray()
        // Each upload gets a random name under images/, so a new picture never overwrites the
        // stored one.
        val picsRef = storageRef.child("images/" + getRandomString() + ".jpg")
        val uploadTask = picsRef.putBytes(data)
        uploadTask.addOnFailureListener { exception ->
            PUBGContest.hideLoader(homeActivity)
            Toast.makeText(homeActivity, exception.message, Toast.LENGTH_LONG).show()
        }.addOnSuccessListener { taskSnapshot ->
            taskSnapshot.storage.downloadUrl.addOnSuccessListener { it ->
                if (user.picUrl.isNotEmpty()) {
                    // Delete the previously uploaded picture before saving the new URL
                    database.child("users").child(auth.currentUser!!.uid).child("deleteFile").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            val fileToDelete = p0.getValue(String::class.java)
                            // The old storage file is deleted before picUrl and deleteFile are
                            // overwritten with the new upload's values.
                            storageRef.child(fileToDelete!!).delete()
                            user.picUrl = it.toString()
                            database.child("users").child(auth.currentUser!!.uid)
                                    .child("picUrl").setValue(user.picUrl)
                                    .addOnSuccessListener {
                                        // The cache write is posted through a Handler on the
                                        // current thread's looper, so it runs after this callback
                                        // returns.
                                        Handler().post {
                                            Hawk.put("user", user)
                                        }
                                        // Remember the storage path so the picture can be deleted on the next upload
                                        database.child("users").child(auth.currentUser!!.uid).child("deleteFile").setValue(taskSnapshot.metadata!!.path)
                                    }
                        }

                        override fun onCancelled(p0: DatabaseError) {

                        }
                    })

                } else {
                    // A first picture has no earlier file, so the URL and path are saved directly.
                    user.picUrl = it.toString()
                    database.child("users").child(auth.currentUser!!.uid)
                            .child("picUrl").setValue(user.picUrl)
                            .addOnSuccessListener {
                                Handler().post {
                                    Hawk.put("user", user)
                                }
                                database.child("users").child(auth.currentUser!!.uid).child("deleteFile").setValue(taskSnapshot.metadata!!.path)
                            }
                }
                // The loader hides as soon as the download URL arrives; the database writes above
                // finish later on their own.
                PUBGContest.hideLoader(homeActivity)
            }.addOnFailureListener { exception ->
                PUBGContest.hideLoader(homeActivity)
                Toast.makeText(homeActivity, exception.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
