/*
 * Covers the wallet, the account tab, profile pictures, the web view and push tokens. Helpers tap
 * through the home screen and write finished matches and balances straight into the database. They
 * pay through a Checkout that succeeds only while nextPaymentId is set, and poll with until()
 * where a picture upload finishes later. Tests compare screen texts with stored values.
 */
package mobile.codechefamit.pubgcontest

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.support.v4.app.Fragment
import android.webkit.WebView
import android.widget.ImageView
import com.orhanobut.hawk.Hawk
import com.razorpay.Checkout
import java.io.File
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.LoginActivity
import mobile.codechefamit.pubgcontest.activity.WalletActivity
import mobile.codechefamit.pubgcontest.activity.WebViewActivity
import mobile.codechefamit.pubgcontest.fcm.MyFirebaseMessagingService
import mobile.codechefamit.pubgcontest.fragment.MatchFragment
import mobile.codechefamit.pubgcontest.fragment.MyAccountFragment
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.utils.Matches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Native graphics make bitmaps hold real pixels, which shows() reads to tell a red picture from a
 * blue one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletAccountTest : AppTest() {

    private fun balance() = read("users/$uid/walletBalance").value

    /**
     * Selects tab 5 and returns the account fragment's view; that fragment must already exist, or
     * first() throws.
     */
    private fun HomeActivity.accountTab(): View {
        findViewById<View>(R.id.fl_tab5).tap()
        return supportFragmentManager.fragments.first { it is MyAccountFragment }.view!!
    }

    /**
     * Adds a finished match paying perKill per kill, joined by each id in kills with that many
     * kills. Its type is written as the enum's name.
     */
    private fun finishedMatch(perKill: String, kills: Map<String, Long>) {
        val key = addMatch(match().copy(perKill = perKill))
        kills.forEach { (id, n) -> db.child("matches/$key/players/$id").setValue(Player(ign = "ign$n", kills = n)) }
        db.child("matches/$key/matchType").setValue(Matches.FINISHED.name)
        idle()
    }

    /**
     * Grants permissions first, then picks an 80 × 50 bitmap filled with one colour.
     */
    private fun HomeActivity.pickPicture(tab: View, color: Int) {
        grantPicturePermissions()
        tab.find<View>(R.id.iv_edit).tap()
        pickFromGallery(Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
    }

    private fun View.shows(color: Int): Boolean {
        // Returns false while no bitmap is shown, so until() keeps waiting. The centre pixel must
        // match color in red, green and blue, each within 29. For Color.RED, a pixel of (250, 10,
        // 5) passes and one of (0, 0, 255) fails.
        val bitmap = (find<ImageView>(R.id.iv_profile).drawable as? BitmapDrawable)?.bitmap ?: return false
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        return listOf(16, 8, 0).all { Math.abs((pixel shr it and 255) - (color shr it and 255)) < 30 }
    }

    private fun WalletActivity.pay(amount: String) {
        type(R.id.et_amt, amount)
        // The id is set only around the tap and cleared in finally, even if the tap throws. A
        // later tap without pay() therefore fails, as the unpaid checkout test expects.
        Checkout.nextPaymentId = "pay_1"
        try {
            findViewById<View>(R.id.tv_add).tap()
        } finally {
            Checkout.nextPaymentId = null
        }
    }

    @Test
    fun walletShowsLiveBalanceAndAddsPaidAmount() {
        val home = logIn(balance = 50)
        home.findViewById<View>(R.id.tv_wallet).tap()
        val wallet = next() as WalletActivity
        val shown = { wallet.text(R.id.tv_balance) }
        assertEquals("₹ 50", shown())
        db.child("users/$uid/walletBalance").setValue(70)
        idle()
        assertEquals("₹ 70", shown())

        // The payment adds to the current stored 70, not the 50 at login: 70 + 30 = 100.
        wallet.pay("30")
        assertToast("Payment Success.")
        assertEquals(100L, balance())
        assertEquals("₹ 100", shown())
    }

    @Test
    fun recreatedHomeFollowsTopUp() {
        logIn(balance = 50)
        // After recreation, the new home instance must show the top-up: 50 + 30 = 80, both in the
        // header and in the account tab.
        val home = controller.recreate().get() as HomeActivity
        idle()
        home.findViewById<View>(R.id.tv_wallet).tap()
        (next() as WalletActivity).pay("30")
        assertEquals(80L, balance())
        assertEquals("₹ 80", home.text(R.id.tv_wallet))
        assertEquals("₹ 80", home.accountTab().text(R.id.tv_balance))
    }

    @Test
    fun closedWalletKeepsSavedPicture() {
        val home = logIn()
        home.findViewById<View>(R.id.tv_wallet).tap()
        next().tap(R.id.iv_back)
        // The wallet is opened and closed, and controller's activity is destroyed, before the
        // picture is picked. The saved user must still follow later writes, taking balance 20
        // while keeping the stored picUrl.
        controller.pause().stop().destroy()
        home.pickPicture(home.accountTab(), Color.RED)
        until { user().picUrl.isNotEmpty() }

        db.child("users/$uid/walletBalance").setValue(20)
        idle()
        assertEquals(20L, user().walletBalance)
        assertEquals(read("users/$uid/picUrl").value, user().picUrl)
    }

    @Test
    fun walletRefusesEmptyAmountAndUnpaidCheckout() {
        logIn(balance = 50)
        val wallet = launch(WalletActivity::class.java)
        wallet.findViewById<View>(R.id.tv_add).tap()
        assertToast("Amount can't be empty.")

        wallet.type(R.id.et_amt, "30")
        wallet.findViewById<View>(R.id.tv_add).tap()
        // Without a payment id the checkout fails and the balance stays at 50.
        assertToast("Payment Failed.")
        assertEquals(50L, balance())
    }

    @Test
    fun accountTabShowsProfileBalanceAndFinishedStatsAndOpensItsRows() {
        val home = logIn(balance = 40)
        val tab = home.accountTab()
        finishedMatch("5", mapOf(uid to 3L, "other" to 9L))
        finishedMatch("10", mapOf(uid to 2L))
        finishedMatch("20", mapOf("other" to 4L))
        db.child("users/$uid/walletBalance").setValue(60)
        idle()

        assertEquals("Ann Lee", tab.text(R.id.tv_profile))
        assertEquals("₹ 60", tab.text(R.id.tv_balance))
        assertEquals("₹ 60", home.text(R.id.tv_wallet))
        // Stats count only finished matches the user joined: 2 played, 3 + 2 = 5 kills, and 3 × 5
        // + 2 × 10 = ₹ 35 won.
        assertEquals("2", tab.text(R.id.tv_matches_played))
        assertEquals("5", tab.text(R.id.tv_total_kills))
        assertEquals("₹ 35", tab.text(R.id.tv_amount_won))

        tab.find<View>(R.id.cv_wallet).tap()
        assertEquals(WalletActivity::class.java.name, nextClass())
        for ((row, title, url) in listOf(
                Triple(R.id.cv_privacy, "Privacy Policy", "http://tournament-app.example/privacy-policy-2/"),
                Triple(R.id.cv_tnc, "Terms and Conditions", "http://tournament-app.example/terms-of-use/"))) {
            tab.find<View>(row).tap()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(title, intent.getStringExtra("extra_title"))
            assertEquals(url, intent.getStringExtra("extra_url"))
        }
        // Logout removes the saved user and opens login with FLAG_ACTIVITY_CLEAR_TASK set.
        tab.find<View>(R.id.cv_logout).tap()
        assertFalse(Hawk.contains("user"))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun tabViewsRecreatedByTheFragmentManager() {
        val home = logIn()
        finishedMatch("5", mapOf(uid to 3L))
        val manager = home.supportFragmentManager
        fun Fragment.detach() = manager.beginTransaction().detach(this).commitNow()
        fun Fragment.attach() = manager.beginTransaction().attach(this).commitNow()
        val account = manager.fragments.first { it is MyAccountFragment }
        // Detaching and attaching rebuilds the fragment's view, which must again show 1 match and
        // 3 kills.
        account.detach()
        account.attach()
        idle()
        assertEquals("1" to "3", account.view!!.text(R.id.tv_matches_played) to account.view!!.text(R.id.tv_total_kills))

        // The Join tab is left again before its first read returns
        val listed = manager.fragments.first { it is MatchFragment }
        listed.detach()
        listed.attach()
        listed.detach()
        // The Join tab's first read is delivered here, after its view was taken down; the test
        // passes if nothing throws.
        idle()
    }

    @Test
    fun failedPictureUploadClosesTheLoader() {
        val home = logIn()
        failUploads()
        home.pickPicture(home.accountTab(), Color.RED)
        until { toast() != null }
        // After the failure toast, the loader must be closed and picUrl left empty.
        assertFalse(dialog().isShowing)
        assertEquals("", read("users/$uid/picUrl").value)
    }

    @Test
    fun profilePictureIsShownUploadedAndReplaced() {
        val home = logIn()
        val tab = home.accountTab()

        // deleteFile holds the stored path of the current picture, relative to
        // filesDir/firebase-storage.
        val stored = { read("users/$uid/deleteFile").value as String? }
        home.pickPicture(tab, Color.RED)
        until { stored() != null && tab.shows(Color.RED) }
        val firstUrl = read("users/$uid/picUrl").value as String
        assertTrue(firstUrl.isNotEmpty())
        val firstFile = File(app.filesDir, "firebase-storage/" + stored())
        assertTrue(firstFile.isFile)

        home.pickPicture(tab, Color.BLUE)
        // The second pick must store a new file and show blue; it must also delete the first file
        // and change picUrl.
        until { File(app.filesDir, "firebase-storage/" + stored()) != firstFile && tab.shows(Color.BLUE) }
        assertFalse(firstFile.exists())
        assertNotEquals(firstUrl, read("users/$uid/picUrl").value)
    }

    @Test
    fun webViewShowsTitleLoadsUrlAndGoesBack() {
        val url = "http://tournament-app.example/terms-of-use/"
        val web = launch(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
                .putExtra("extra_title", "Terms and Conditions").putExtra("extra_url", url))
        assertEquals("Terms and Conditions", web.text(R.id.tv_title))
        assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        web.findViewById<View>(R.id.iv_back).tap()
        assertTrue(web.isFinishing)
    }

    @Test
    fun newPushTokenIsLogged() {
        // The service is built by Robolectric and given a token directly; only the log line is
        // checked.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("tok")
        assertTrue(ShadowLog.getLogs().any { it.msg == "Refreshed token: tok" })
    }
}
