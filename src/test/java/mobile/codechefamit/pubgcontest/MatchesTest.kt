/*
 * Exercises the match screens. Helpers write matches and players straight into the database and
 * move a match between tabs by rewriting its matchType. They then idle the main looper, since
 * database events are posted there. Each test checks row texts, started intents, dialogs and
 * stored values, often on both sides of a join: the user's wallet and the match's players.
 */
package mobile.codechefamit.pubgcontest

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.MatchDetailsActivity
import mobile.codechefamit.pubgcontest.activity.MatchResultsActivity
import mobile.codechefamit.pubgcontest.activity.WalletActivity
import mobile.codechefamit.pubgcontest.fragment.EarnFragment
import mobile.codechefamit.pubgcontest.models.LiveDetails
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.utils.Matches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.GregorianCalendar

class MatchesTest : AppTest() {

    /**
     * Writes a player record as a join would, with username set to the IGN lowercased ("Ghost"
     * gives "ghost"). Idling lets the posted events reach any open screen.
     */
    private fun join(key: String, id: String, ign: String, kills: Long = 0) {
        db.child("matches/$key/players/$id").setValue(Player(username = ign.lowercase(), ign = ign, kills = kills))
        idle()
    }

    /** A match that enters the tab of [type] with its players and live details in place. */
    private fun addMatch(type: Matches, vararg players: String): String {
        // The match is first created in another tab: finished when the target is listed, listed
        // otherwise. When matchType is rewritten below, the target tab then receives a match that
        // already has its players and live details. For example, ONGOING with "u2" gives player
        // Pu2, room R42, password pw9 and video yt123.
        val key = addMatch(match(if (type == Matches.LISTED) Matches.FINISHED else Matches.LISTED))
        players.forEach { join(key, it, "P$it") }
        db.child("matches/$key/liveDetails").setValue(LiveDetails("R42", "pw9", "yt123"))
        db.child("matches/$key/matchType").setValue(type)
        idle()
        return key
    }

    /**
     * True for each of tabs 1 to 5 whose background colour is colorAccent. The first screen gives
     * [false, false, true, false, false].
     */
    private fun HomeActivity.highlighted() = listOf(R.id.fl_tab1, R.id.fl_tab2, R.id.fl_tab3, R.id.fl_tab4, R.id.fl_tab5)
            .map { (findViewById<View>(it).background as ColorDrawable).color }
            .map { it == ContextCompat.getColor(this, R.color.colorAccent) }

    private fun HomeActivity.title() = findViewById<TextView>(R.id.tv_title).text.toString()

    /**
     * One left drag at half height: down at 90% of the width, then moves reaching 78%, 66%, 54%,
     * 42%, 30% and 18% at 10 to 60 ms, and up at 70 ms. The shared down time t ties all the events
     * into one gesture.
     */
    private fun View.swipeLeft() {
        val t = SystemClock.uptimeMillis()
        val y = height / 2f
        fun send(action: Int, x: Float, dt: Long) = dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, width * 0.9f, 0)
        (1..6).forEach { send(MotionEvent.ACTION_MOVE, width * (0.9f - 0.12f * it), it * 10L) }
        send(MotionEvent.ACTION_UP, width * 0.18f, 70)
        idle()
    }

    /**
     * Consumes the next intent the app started. The declared non-null return type makes it fail at
     * once when nothing was started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun homeTabsByTapAndSwipeChangeTitleAndHighlightAndWalletLabelOpensWallet() {
        val home = logIn()
        // Home opens on tab 3, Join Match; one left swipe moves to tab 4, Results.
        assertEquals("Join Match", home.title())
        assertEquals(listOf(false, false, true, false, false), home.highlighted())

        home.findViewById<ViewPager>(R.id.viewPager).swipeLeft()
        assertEquals("Results", home.title())
        assertEquals(listOf(false, false, false, true, false), home.highlighted())

        home.findViewById<View>(R.id.fl_tab1).tap()
        assertEquals("Earn", home.title())
        val earn = home.supportFragmentManager.fragments.first { it is EarnFragment }
        assertTrue(earn.userVisibleHint)
        assertEquals("Ways to earn will be shown here.", earn.view!!.text(R.id.tv_earn_text))

        home.findViewById<View>(R.id.tv_wallet).tap()
        assertEquals(WalletActivity::class.java.name, nextClass())
    }

    @Test
    fun joinMatchRowShowsTheMatchAndOpensItsDetails() {
        val home = logIn()
        // Calendar months count from 0, so this is 5 March 2024 at 14:30. The row must show it day
        // first on a 12-hour clock.
        val time = GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).timeInMillis
        val key = addMatch(match().copy(time = time))
        join(key, "u2", "Ghost")

        val row = home.rows(Matches.LISTED).row()
        assertEquals(View.GONE, row.find<View>(R.id.iv_banner).visibility)
        assertEquals(listOf("Erangel Cup", "05/03/2024 at 02:30 PM", "500", "5", "10", "Solo", "TPP", "Erangel", "1 / 2"),
                listOf(R.id.tv_title, R.id.tv_time, R.id.tv_win_price, R.id.tv_per_kill, R.id.tv_entry_fee,
                        R.id.tv_type, R.id.tv_version, R.id.tv_map, R.id.tv_attendees).map { row.text(it) })
        val progress = row.find<ProgressBar>(R.id.pb_join)
        // One player joined out of two places gives "1 / 2" and a bar at 1 of 2.
        assertEquals(1 to 2, progress.progress to progress.max)

        row.tap()
        val intent = started()
        assertEquals(MatchDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(key, intent.getStringExtra("extra_match_id"))
    }

    @Test
    fun joiningTakesTheFeeAndWritesThePlayer() {
        val home = logIn(balance = 25)
        val key = addMatch()
        val row = home.rows(Matches.LISTED).row()

        // A balance of 25 minus the row's fee of 10 leaves 15. The IGN is stored trimmed, and
        // username comes from the logged-in user.
        row.find<View>(R.id.tv_join).tap()
        dialog().type(R.id.et_ign, " Ninja ")
        dialog().findViewById<View>(R.id.tv_submit_ign).tap()

        assertEquals(15L, read("users/$uid/walletBalance").value)
        assertEquals(mapOf("username" to "ann", "ign" to "Ninja", "kills" to 0L), read("matches/$key/players/$uid").value)
        assertEquals("Joined", row.text(R.id.tv_join))
        assertToast("Joined Successfully!")
    }

    @Test
    fun joinRefusesLowBalanceFullMatchAndEmptyIgn() {
        // Rows list the newest match first: row 2 costs 20, row 1 is full and row 0 is open. Every
        // refusal below must leave the balance at 15.
        val home = logIn(balance = 15)
        val dear = addMatch(match(fee = "20"))
        val full = addMatch(Matches.LISTED, "u2", "u3")
        val open = addMatch()
        val rows = home.rows(Matches.LISTED)

        rows.row(2).find<View>(R.id.tv_join).tap()
        assertEquals(WalletActivity::class.java.name, nextClass())
        assertToast("Wallet Balance Insufficient!")

        assertEquals("Match Full", rows.row(1).text(R.id.tv_join))
        // An unchanged count of shown dialogs proves that the full match opens none.
        val shown = ShadowDialog.getShownDialogs().size
        rows.row(1).find<View>(R.id.tv_join).tap()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        rows.row(0).find<View>(R.id.tv_join).tap()
        val ign = dialog()
        // Input made only of spaces counts as empty, and the dialog stays open for another try.
        ign.type(R.id.et_ign, "   ")
        ign.findViewById<View>(R.id.tv_submit_ign).tap()
        assertToast("IGN is empty.")
        assertTrue(ign.isShowing)

        assertEquals(15L, read("users/$uid/walletBalance").value)
        assertNull(read("matches/$dear/players").value)
        assertNull(read("matches/$open/players").value)
        assertEquals(setOf("u2", "u3"), (read("matches/$full/players").value as Map<*, *>).keys)
    }

    @Test
    fun joinIsRefusedWhenTheStoredBalanceFellBelowTheFee() {
        val home = logIn(balance = 25)
        val key = addMatch()
        home.rows(Matches.LISTED).row().find<View>(R.id.tv_join).tap()
        dialog().type(R.id.et_ign, "Ninja")
        // The balance drops to 5 after the dialog opened with 25. Submit must check the stored
        // value, 5 against the fee of 10, and write nothing.
        db.child("users/$uid/walletBalance").setValue(5)
        idle()
        dialog().findViewById<View>(R.id.tv_submit_ign).tap()

        assertToast("Wallet Balance Insufficient!")
        assertEquals(5L, read("users/$uid/walletBalance").value)
        assertNull(read("matches/$key/players").value)
    }

    @Test
    fun reusedListedRowShowsOnlyItsNewMatch() {
        val home = logIn()
        val full = addMatch(Matches.LISTED, "u2", "u3")
        assertEquals("Match Full", home.rows(Matches.LISTED).row().text(R.id.tv_join))
        // The full match leaves the tab and a match with three places enters it, so the row that
        // said "Match Full" now shows another match.
        db.child("matches/$full/matchType").setValue(Matches.FINISHED)
        idle()
        home.rows(Matches.LISTED)
        addMatch(match(players = 3))
        val row = home.rows(Matches.LISTED).row()
        // A late change to the old match must not reach that row, which keeps "0 / 3" and "Join".
        join(full, "u2", "Ghost", kills = 4)

        assertEquals("0 / 3" to "Join", row.text(R.id.tv_attendees) to row.text(R.id.tv_join))
    }

    @Test
    fun matchDetailsShowTheMatchAndThePlayersIgns() {
        val home = logIn()
        val key = addMatch()
        join(key, "u2", "Ghost")
        join(key, "u3", "Ninja")

        home.rows(Matches.LISTED).row().tap()
        val details = next() as MatchDetailsActivity
        val screen = details.window.decorView
        // Unlike the row, the details screen puts ₹ before each amount and lists players as
        // bulleted IGNs, u2 before u3.
        assertEquals(listOf("Erangel Cup", "₹ 500", "₹ 5", "₹ 10", "Solo", "TPP", "Erangel"),
                listOf(R.id.tv_title, R.id.tv_win_price, R.id.tv_per_kill, R.id.tv_entry_fee, R.id.tv_type, R.id.tv_version, R.id.tv_map)
                        .map { screen.text(it) })
        val players = details.findViewById<ListView>(R.id.listView).adapter
        assertEquals(listOf("• Ghost", "• Ninja"), (0 until players.count).map { players.getItem(it) })
    }

    @Test
    fun ongoingRowsShowRoomOnlyToPlayersAndSpectateOpensYoutube() {
        val home = logIn()
        addMatch(Matches.ONGOING, "u2")
        addMatch(Matches.ONGOING, uid)
        val rows = home.rows(Matches.ONGOING)

        // The match the user joined was added last, so it is row 0; only that row shows the room
        // id and password.
        val mine = rows.row(0)
        assertEquals(View.VISIBLE, mine.find<View>(R.id.ll_roomDetails).visibility)
        assertEquals("R42" to "pw9", mine.text(R.id.tv_room_id) to mine.text(R.id.tv_password))
        assertEquals(View.GONE, rows.row(1).find<View>(R.id.ll_roomDetails).visibility)

        mine.find<View>(R.id.tv_watch).tap()
        val intent = started()
        // Spectate opens video yt123 through a vnd.youtube: view intent.
        assertEquals(Intent.ACTION_VIEW to "vnd.youtube:yt123", intent.action to intent.dataString)
    }

    @Test
    fun resultsRowsShowJoinStatusAndOpenResults() {
        val home = logIn()
        addMatch(Matches.FINISHED, "u2")
        val key = addMatch(Matches.FINISHED, uid)
        val rows = home.rows(Matches.FINISHED)
        assertEquals(listOf("Joined", "Not Joined"), (0..1).map { rows.row(it).text(R.id.tv_join_status) })
        val shown = ShadowDialog.getShownDialogs().size
        // Row 0 is the match the user joined. A long press must open no dialog, while a tap opens
        // its results.
        rows.row(0).hold()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        rows.row(0).tap()
        val intent = started()
        assertEquals(MatchResultsActivity::class.java.name, intent.component!!.className)
        assertEquals(key, intent.getStringExtra("extra_match_id"))
    }

    @Test
    fun matchResultsRankByKillsWithWinningsAndLiveWinners() {
        val home = logIn()
        val key = addMatch(Matches.FINISHED)
        join(key, "u1", "Ghost", kills = 1)
        join(key, "u2", "Ninja", kills = 3)
        join(key, "u3", "Viper", kills = 2)

        home.rows(Matches.FINISHED).row().tap()
        val results = next() as MatchResultsActivity
        val full = results.findViewById<RecyclerView>(R.id.rv_full_results).laidOut()
        // Players are ranked by kills, most first, and win kills times the per-kill 5: 3 kills
        // give ₹ 15, 2 give ₹ 10 and 1 gives ₹ 5.
        assertEquals(listOf("1 Ninja 3 ₹ 15", "2 Viper 2 ₹ 10", "3 Ghost 1 ₹ 5"), (0..2).map { full.row(it).line() })

        val winners = results.findViewById<RecyclerView>(R.id.rv_winners)
        // The winners list follows matches/key/winners live: it is empty, then holds one row once
        // u2 is written.
        assertEquals(0, winners.adapter!!.itemCount)
        db.child("matches/$key/winners/u2").setValue(Player(username = "ninja", ign = "Ninja", kills = 3))
        idle()
        assertEquals("1 Ninja 3 ₹ 15", winners.laidOut().row().line())

        // Once controller's activity is destroyed, a further winner must leave the list at one
        // item, which holds only if it stopped listening.
        controller.pause().stop().destroy()
        db.child("matches/$key/winners/u3").setValue(Player(username = "viper", ign = "Viper", kills = 2))
        idle()
        assertEquals(1, winners.adapter!!.itemCount)
    }

    /**
     * The four result columns joined by spaces, for example "1 Ninja 3 ₹ 15".
     */
    private fun View.line() = listOf(R.id.tv_no, R.id.tv_player_name, R.id.tv_kills, R.id.tv_winnings).joinToString(" ") { text(it) }
}
