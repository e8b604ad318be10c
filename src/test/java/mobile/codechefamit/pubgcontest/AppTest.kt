/*
 * Base class for the app's Robolectric tests. Before each test, startProviders supplies a fresh
 * Application, and these helpers seed accounts and data, launch activities, follow the Intents
 * they start, and drive views and dialogs. Most actions end with idle(), so posted work and
 * database callbacks finish before the assertions run. Shared state sits in three places:
 * controller holds the last launched activity, the app's queue of started Intents is read by
 * next() and nextClass(), and the latest dialog and toast are read from Robolectric.
 */
package mobile.codechefamit.pubgcontest

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.LoginActivity
import mobile.codechefamit.pubgcontest.fragment.MatchFragment
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.Matches
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the app as its start does; helpers put data into the stand-ins and drive the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
abstract class AppTest {
    lateinit var app: Application
    /**
     * A getter, so every use asks for the current database's root reference.
     */
    val db get() = FirebaseDatabase.getInstance().reference

    @Before
    fun startApp() {
        app = startProviders()
    }

    /**
     * Runs everything queued on the main looper, database callbacks included.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The controller of the activity launched last. */
    lateinit var controller: ActivityController<out Activity>

    /**
     * setup() drives the activity to resumed and visible; its controller is kept for recreate().
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).also { controller = it }.setup().get().also { idle() }

    /** Launches the activity that the app started last. */
    fun next(): Activity {
        // Consumes the next started Intent, which must exist; its component class is launched with
        // that Intent, so the extras arrive.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Also consumes that Intent; it is null when nothing was started, which shows that a screen
     * stayed.
     */
    fun nextClass(): String? = shadowOf(app).nextStartedActivity?.component?.className

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * The latest dialog may already be dismissed, so tests check isShowing on it.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun View.tap() {
        performClick()
        idle()
    }

    fun View.hold() {
        performLongClick()
        idle()
    }

    fun <T : View> View.find(id: Int): T = findViewById(id)

    fun View.text(id: Int): String = find<TextView>(id).text.toString()

    fun Activity.tap(id: Int) = findViewById<View>(id).tap()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * setText replaces the text in one change, so a watcher sees a single edit.
     */
    fun View.type(id: Int, text: String) = find<TextView>(id).setText(text)

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun Dialog.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** Creates an account and its users/<uid> record (isAdmin set there for an admin). */
    fun account(email: String, admin: Boolean = false, balance: Long = 0): String {
        // Creation leaves the new account signed in, so its uid names the record; every account
        // gets the same password, which logIn types.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val name = email.substringBefore('@')
        db.child("users").child(uid).setValue(User("Ann", "Lee", "987654321", name, email, walletBalance = balance))
        // Only an admin gets the isAdmin child.
        if (admin) db.child("users").child(uid).child("isAdmin").setValue(true)
        idle()
        return uid
    }

    /** Logs in through the Login screen, as a user does, and opens Home. */
    fun logIn(email: String = "ann@example.com", admin: Boolean = false, balance: Long = 0): HomeActivity {
        account(email, admin, balance)
        val login = launch(LoginActivity::class.java)
        login.type(R.id.et_email, email)
        login.type(R.id.et_pass, "secret1")
        login.findViewById<View>(R.id.tv_signin).tap()
        // Signing in starts Home, which next() launches.
        return next() as HomeActivity
    }

    fun user(): User = Hawk.get("user")

    val uid: String get() = FirebaseAuth.getInstance().currentUser!!.uid

    fun addMatch(match: Match = match()): String {
        // push() creates a new unique child key; the match is stored there and the key is
        // returned.
        val ref = db.child("matches").push()
        ref.setValue(match)
        idle()
        return ref.key!!
    }

    /**
     * The defaults describe a listed match with an entry fee of 10 and two player slots.
     */
    fun match(type: Matches = Matches.LISTED, fee: String = "10", players: Long = 2) =
            Match("Erangel Cup", 1_700_000_000_000, "500", "5", fee, map = "Erangel", totalPlayers = players, matchType = type)

    fun read(path: String): DataSnapshot {
        var snapshot: DataSnapshot? = null
        // A single-value read reports on the main looper, so idle() fills snapshot; a cancelled
        // read leaves it null and the !! throws.
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                snapshot = dataSnapshot
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
        idle()
        return snapshot!!
    }

    /** The rows of the match tab of this type, laid out. */
    fun HomeActivity.rows(type: Matches): RecyclerView {
        // Each tab is a MatchFragment carrying its Matches value under extra_match_type; first()
        // throws when no tab has that value.
        val fragment = supportFragmentManager.fragments.first {
            it is MatchFragment && it.arguments?.getSerializable("extra_match_type") == type
        }
        return fragment.view!!.find<RecyclerView>(R.id.rv_matches).laidOut()
    }

    fun RecyclerView.laidOut(): RecyclerView {
        // Rows are created only by layout, so the list is measured and placed at a fixed 480 by
        // 2000 px.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        idle()
        return this
    }

    fun grantPicturePermissions() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Makes the storage stand-in's uploads to images/ fail: a file stands where that folder goes. */
    fun failUploads() {
        File(app.filesDir, "firebase-storage").mkdirs()
        File(app.filesDir, "firebase-storage/images").writeText("not a folder")
    }

    /** Picks [image] in the camera-or-gallery dialog's Gallery, then runs the cropper that follows. */
    fun Activity.pickFromGallery(image: Bitmap) {
        // The Gallery option starts a pick; a PNG of the image is written to the cache and
        // returned as that pick's result.
        dialog().findViewById<View>(R.id.tv_gallery).tap()
        // nanoTime keeps each picked file's name distinct.
        val picked = File(app.cacheDir, "picked${System.nanoTime()}.png")
        picked.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(this)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val crop = shadow.nextStartedActivityForResult
        // A fragment's request code reaches the activity with the fragment's index in its high bits
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode and 0xffff)
        // The cropper activity runs on the crop Intent, and its result code and data go back to
        // the caller as the crop result.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).create().get())
        shadow.receiveResult(crop.intent, cropper.resultCode, cropper.resultIntent)
        idle()
    }

    /** Waits for work on other threads (Picasso's loads), moving the main looper's clock on. */
    fun until(done: () -> Boolean) {
        // Up to 300 rounds of 100 ms looper time plus 50 ms of real sleep, about 15 s of waiting
        // in all, before failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Only laid-out rows have a view holder; the !! throws otherwise.
     */
    fun RecyclerView.row(position: Int = 0): View = findViewHolderForAdapterPosition(position)!!.itemView

    fun assertToast(expected: String) = assertEquals(expected, toast())
}
