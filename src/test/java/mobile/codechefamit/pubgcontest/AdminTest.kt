/*
 * Exercises the admin flows: adding, editing, starting, finishing, cancelling and deleting
 * matches, changing kills and winners on the results screen, and crediting wallets. Each test logs
 * in as an admin and reaches a screen through taps and long presses on Home's match tabs or on
 * dialogs. It then asserts on the database under matches/ and users/ and on what the lists show.
 * The helpers build shared setups: a finished match with two players, a filled add-match form, and
 * a form with a cropped banner.
 */
package mobile.codechefamit.pubgcontest

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import mobile.codechefamit.pubgcontest.activity.AddMatchActivity
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.MatchResultsActivity
import mobile.codechefamit.pubgcontest.models.LiveDetails
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.utils.Matches
import mobile.codechefamit.pubgcontest.utils.Types
import mobile.codechefamit.pubgcontest.utils.Versions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.theartofdev.edmodo.cropper.CropImage
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

class AdminTest : AppTest() {

    /**
     * Taps an option in the latest dialog, such as the menu opened by a long press or by the add
     * button.
     */
    private fun tapIn(id: Int) = dialog().findViewById<View>(id).tap()

    /**
     * The add button is looked up in the parent view of the listed tab's list.
     */
    private fun HomeActivity.add(choice: Int) {
        (rows(Matches.LISTED).parent as View).find<View>(R.id.fab_btn).tap()
        tapIn(choice)
    }

    private fun HomeActivity.openAddMatch(): AddMatchActivity {
        add(R.id.tv_add_match)
        return next() as AddMatchActivity
    }

    /**
     * Lays the list out so its rows have view holders before row() reads them.
     */
    private fun Activity.list(id: Int): RecyclerView = findViewById<RecyclerView>(id).laidOut()

    /**
     * The two players have 2 and 5 kills; the results screen is opened from the finished tab and
     * returned with the match key.
     */
    private fun finishedMatchWithPlayers(home: HomeActivity): Pair<String, MatchResultsActivity> {
        val key = addMatch(match(Matches.FINISHED))
        db.child("matches/$key/players/a").setValue(Player(username = "amy", ign = "Amy", kills = 2))
        db.child("matches/$key/players/b").setValue(Player(username = "bo", ign = "Bo", kills = 5))
        idle()
        home.rows(Matches.FINISHED).row().tap()
        return key to next() as MatchResultsActivity
    }

    /**
     * The long-press dialog on the listed match takes the room id, password and stream id.
     */
    private fun startDialog(home: HomeActivity, room: String) {
        home.rows(Matches.LISTED).row().hold()
        dialog().type(R.id.et_room_id, room)
        dialog().type(R.id.et_password, "pw1")
        dialog().type(R.id.et_stream_id, "yt1")
        tapIn(R.id.tv_submit)
    }

    private fun AddMatchActivity.fill() {
        type(R.id.et_title, "Miramar Night")
        // Tapping the time field opens a date picker whose OK leads to a time picker, so the next
        // dialog() is the time picker.
        tap(R.id.et_time)
        (dialog() as DatePickerDialog).apply { updateDate(2030, 0, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        (dialog() as TimePickerDialog).apply { updateTime(18, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        tap(R.id.et_version)
        tapIn(R.id.tv_fpp)
        tap(R.id.et_type)
        tapIn(R.id.tv_squad)
        type(R.id.et_win_price, "1000")
        type(R.id.et_per_kill, "20")
        type(R.id.et_entry_fee, "50")
        type(R.id.et_total_players, "100")
        type(R.id.et_map, "Miramar")
    }

    /**
     * single() fails unless exactly one match exists, so this also shows that nothing extra was
     * written.
     */
    private fun onlyMatch(): Pair<String, Match> =
            read("matches").children.single().let { it.key!! to it.getValue(Match::class.java)!! }

    @Test
    fun adminChangesKillsCopiesWinnersAndRemovesOne() {
        val (key, results) = finishedMatchWithPlayers(logIn(admin = true))
        // Rows are ranked by kills, so the 5-kill player leads.
        assertEquals("Bo", results.list(R.id.rv_full_results).row(0).text(R.id.tv_player_name))

        // Raising the 2-kill player to 7 moves that player to row 0.
        results.list(R.id.rv_full_results).row(1).hold()
        dialog().type(R.id.et_kills, "7")
        tapIn(R.id.tv_submit_kills)
        assertEquals(7L, read("matches/$key/players/a/kills").value)
        val first = results.list(R.id.rv_full_results).row(0)
        assertEquals("Amy", first.text(R.id.tv_player_name))
        // Winnings are kills times the per-kill prize of 5: 7 × 5 = 35.
        assertEquals("₹ 35", first.text(R.id.tv_winnings))

        for (i in 0..1) {
            results.list(R.id.rv_full_results).row(i).hold()
            tapIn(R.id.tv_winner)
        }
        // Both players end up under winners, keyed by their player keys.
        assertEquals(setOf("a", "b"), read("matches/$key/winners").children.map { it.key }.toSet())
        assertEquals(2, results.list(R.id.rv_winners).adapter!!.itemCount)

        // The winners list is ranked too, so row 0 is the 7-kill player under key a; the same
        // option removes that player, leaving b.
        results.list(R.id.rv_winners).row(0).hold()
        tapIn(R.id.tv_winner)
        assertEquals(listOf("b"), read("matches/$key/winners").children.map { it.key })
        val winners = results.list(R.id.rv_winners)
        assertEquals(1, winners.adapter!!.itemCount)
        assertEquals("Bo", winners.row(0).text(R.id.tv_player_name))
    }

    @Test
    fun changeKillsRefusesEmptyKills() {
        val (key, results) = finishedMatchWithPlayers(logIn(admin = true))
        results.list(R.id.rv_full_results).row(0).hold()
        dialog().type(R.id.et_kills, "")
        tapIn(R.id.tv_submit_kills)
        // An empty kills value keeps the dialog open and leaves the stored 5 kills.
        assertToast("Kills can not be empty.")
        assertTrue(dialog().isShowing)
        assertEquals(5L, read("matches/$key/players/b/kills").value)
    }

    @Test
    fun addMatchFormWritesListedMatch() {
        val home = logIn(admin = true)
        val form = home.openAddMatch()
        form.fill()
        form.tap(R.id.tv_submit)

        val (_, match) = onlyMatch()
        // The time is copied from the stored match and checked below through its formatted form;
        // every other field must equal what the form was given.
        assertEquals(Match("Miramar Night", match.time, "1000", "20", "50", Types.Squad, Versions.FPP,
                "Miramar", 100, "", Matches.LISTED), match)
        // The default time zone is used, so this reads back the wall-clock date and time that were
        // picked.
        assertEquals("15/01/2030 18:30", SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(match.time))
        assertTrue(form.isFinishing)
        assertEquals("Miramar Night", home.rows(Matches.LISTED).row().text(R.id.tv_title))
    }

    /** A filled form whose banner shows a picked gallery image. */
    private fun formWithBanner(): AddMatchActivity {
        val form = logIn(admin = true).openAddMatch()
        form.fill()
        // Granting camera and storage first lets the banner tap open the camera-or-gallery dialog.
        grantPicturePermissions()
        form.tap(R.id.iv_banner)
        form.pickFromGallery(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        val banner = form.findViewById<ImageView>(R.id.iv_banner)
        // The banner counts as shown once the view holds a bitmap of exactly its own size, which
        // is set after the load finishes.
        fun shown() = (banner.drawable as? BitmapDrawable)?.bitmap?.takeIf { it.width == banner.width && it.height == banner.height }
        until { shown() != null }
        return form
    }

    @Test
    fun addMatchUploadsPickedCroppedBanner() {
        val form = formWithBanner()
        form.tap(R.id.tv_submit)
        val (_, match) = onlyMatch()
        assertEquals("Miramar Night", match.title)
        // The stored banner Uri's path is decoded as a file whose width equals the view's, so the
        // uploaded image is the one sized for the view, not the 320-pixel pick.
        assertEquals(form.findViewById<View>(R.id.iv_banner).width, BitmapFactory.decodeFile(Uri.parse(match.bannerImage).path).width)
    }

    @Test
    fun failedBannerUploadClosesTheLoaderAndWritesNothing() {
        val form = formWithBanner()
        // This is set after the banner is picked, so only the upload at submit fails.
        failUploads()
        form.tap(R.id.tv_submit)
        // The loader closes, an error toast shows and no match is written.
        assertFalse(dialog().isShowing)
        assertNotNull(toast())
        assertFalse(read("matches").exists())
    }

    @Test
    fun cameraBannerOutlivesTheFormRecreatedMeanwhile() {
        val form = logIn(admin = true).openAddMatch()
        grantPicturePermissions()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // Pointing external storage at the pictures folder's parent gives the photo file a root
        // that FileProvider can serve.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(pictures.parentFile!!.toPath())
        // FileProvider keeps its roots in a static cache, filled with the folders of the first test
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        form.tap(R.id.iv_banner)
        tapIn(R.id.tv_camera)
        // The camera request is captured, then the form is recreated before its result arrives.
        val camera = shadowOf(form).nextStartedActivityForResult
        val recreated = controller.recreate().get()
        shadowOf(recreated).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        idle()
        // The new instance must still know the photo in order to start the cropper, which shows in
        // the next request code.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(recreated).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun addMatchToastsFirstEmptyFieldAndWritesNothing() {
        val form = logIn(admin = true).openAddMatch()
        // Each submit reports only the first empty field: first the title, then, once the title is
        // filled, the date and time.
        form.tap(R.id.tv_submit)
        assertToast("Title is empty.")
        form.type(R.id.et_title, "Miramar Night")
        form.tap(R.id.tv_submit)
        assertToast("Date and Time is empty.")
        assertFalse(read("matches").exists())
    }

    @Test
    fun editMatchFillsFormAndOverwritesSameKey() {
        val home = logIn(admin = true)
        val original = match().copy(type = Types.Squad, version = Versions.FPP)
        val key = addMatch(original)
        // A player stored under the match must survive the edit, so submitting may not replace the
        // whole match node.
        db.child("matches/$key/players/u2").setValue(Player(username = "ghost", ign = "Ghost"))
        idle()
        home.rows(Matches.LISTED).row().hold()
        tapIn(R.id.tv_edit_match)
        val form = next() as AddMatchActivity
        assertEquals("Erangel Cup", form.text(R.id.et_title))
        assertEquals("500", form.text(R.id.et_win_price))
        form.type(R.id.et_title, "Erangel Final")
        form.tap(R.id.et_time)
        // Cancelling the date picker leaves the time as it was loaded.
        dialog().cancel()
        idle()
        // Started meanwhile by another admin
        db.child("matches/$key/matchType").setValue(Matches.ONGOING)
        form.tap(R.id.tv_submit)
        // The key is kept, the title changes and the status written meanwhile stays, so the form
        // does not write back the matchType it loaded.
        assertEquals(key to original.copy(title = "Erangel Final", matchType = Matches.ONGOING), onlyMatch())
        assertEquals("Ghost", read("matches/$key/players/u2/ign").value)
    }

    @Test
    fun startMatchWritesLiveDetailsAndMovesItToOngoing() {
        val home = logIn(admin = true)
        val key = addMatch()
        startDialog(home, "room9")
        // The live details are stored under the match, which moves from the listed tab to the
        // ongoing tab.
        assertEquals(LiveDetails("room9", "pw1", "yt1"), read("matches/$key/liveDetails").getValue(LiveDetails::class.java))
        assertEquals(Matches.ONGOING, onlyMatch().second.matchType)
        assertEquals(0, home.rows(Matches.LISTED).adapter!!.itemCount)
        assertEquals("Erangel Cup", home.rows(Matches.ONGOING).row().text(R.id.tv_title))
    }

    @Test
    fun startMatchWithEmptyRoomIdToastsAndWritesNothing() {
        val home = logIn(admin = true)
        val key = addMatch()
        startDialog(home, "")
        assertToast("Room Id is empty.")
        // An empty room id is refused before any write.
        assertFalse(read("matches/$key/liveDetails").exists())
        assertEquals(Matches.LISTED, onlyMatch().second.matchType)
    }

    @Test
    fun deletesListedAndFinishedMatches() {
        val home = logIn(admin = true)
        val listed = addMatch()
        val finished = addMatch(match(Matches.FINISHED))
        // Each long press is consumed, so no click follows it
        assertTrue(home.rows(Matches.LISTED).row().performLongClick())
        tapIn(R.id.tv_delete)
        assertFalse(read("matches/$listed").exists())
        assertTrue(home.rows(Matches.FINISHED).row().performLongClick())
        tapIn(R.id.tv_delete)
        assertFalse(read("matches/$finished").exists())
        assertEquals(0, home.rows(Matches.FINISHED).adapter!!.itemCount)
    }

    @Test
    fun finishAndCancelOngoingMatch() {
        val home = logIn(admin = true)
        val finish = addMatch(match(Matches.ONGOING))
        home.rows(Matches.ONGOING).row().hold()
        // Finish moves the ongoing match to the finished tab.
        tapIn(R.id.tv_finish)
        assertEquals(Matches.FINISHED, read("matches/$finish").getValue(Match::class.java)!!.matchType)
        assertEquals(1, home.rows(Matches.FINISHED).adapter!!.itemCount)

        val cancel = addMatch(match(Matches.ONGOING))
        home.rows(Matches.ONGOING).row().hold()
        // Cancel sends the ongoing match back to the listed tab.
        tapIn(R.id.tv_cancel)
        assertEquals(Matches.LISTED, read("matches/$cancel").getValue(Match::class.java)!!.matchType)
        assertEquals(0, home.rows(Matches.ONGOING).adapter!!.itemCount)
        assertEquals(1, home.rows(Matches.LISTED).adapter!!.itemCount)
    }

    private fun addBalance(home: HomeActivity, email: String, amount: String) {
        home.add(R.id.tv_add_balance)
        dialog().type(R.id.et_email_add, email)
        dialog().type(R.id.et_balance, amount)
        tapIn(R.id.tv_submit_balance)
    }

    @Test
    fun addBalanceAddsToThatUsersWallet() {
        val bob = account("bob@example.com", balance = 50)
        addBalance(logIn(admin = true), "bob@example.com", "25")
        // 50 plus 25 gives 75 in that user's record.
        assertEquals(75L, read("users/$bob/walletBalance").value)
    }

    @Test
    fun addBalanceToUnknownEmailToasts() {
        addBalance(logIn(admin = true), "nobody@example.com", "25")
        assertToast("E-mail doesn't exist.")
    }

    @Test
    fun addBalanceDialogChecksBalanceThenEmail() {
        val bob = account("bob@example.com", balance = 50)
        val home = logIn(admin = true)
        addBalance(home, "bob@example.com", "")
        // The balance is checked before the email. With a balance entered, a malformed email is
        // refused, the dialog stays open and the wallet keeps 50.
        assertToast("Balance can not be empty.")
        dialog().type(R.id.et_balance, "25")
        dialog().type(R.id.et_email_add, "bob@")
        tapIn(R.id.tv_submit_balance)
        assertToast("E-mail is not valid.")
        assertTrue(dialog().isShowing)
        assertEquals(50L, read("users/$bob/walletBalance").value)
    }
}
