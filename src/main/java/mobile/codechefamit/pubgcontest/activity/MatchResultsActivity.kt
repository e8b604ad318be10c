/*
 * Shows a match's results: a full player list ranked by kills, and a winners list that updates
 * live. getDetails reads matches/<id> once and fills the header through setViews. It then builds
 * the sorted players list and two MatchResultsAdapters that differ in their list and their final
 * flag. Only after that read succeeds does it attach a child listener to winners, which adds and
 * removes entries in the winners adapter. onDestroy detaches that listener through the stored
 * reference and listener fields.
 */
package mobile.codechefamit.pubgcontest.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_match_results.*

import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.adapter.MatchResultsAdapter
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.Player

class MatchResultsActivity : AppCompatActivity() {

  private lateinit var database: DatabaseReference
  // The live winners listener, with the location it was added to, removed with the screen
  private var winnersRef: DatabaseReference? = null
  private var winnersListener: ChildEventListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_match_results)
    window.setBackgroundDrawableResource(R.color.colorBlackLight)
    database = FirebaseDatabase.getInstance().reference

    ll_parent.visibility = View.GONE

    val matchId = intent.extras.getString("extra_match_id")
    getDetails(matchId)
    setToolbar()
  }

  /**
   * If the match read never succeeded, both fields are still null and nothing is removed.
   */
  override fun onDestroy() {
    super.onDestroy()
    winnersListener?.let { winnersRef?.removeEventListener(it) }
  }

  private fun setToolbar() {
    iv_back.setOnClickListener({
      onBackPressed()
    })
  }

  private fun getDetails(matchId: String) {
    PUBGContest.showLoader(this)

    database.child("matches").child(matchId).addListenerForSingleValueEvent(object : ValueEventListener {
      override fun onCancelled(p0: DatabaseError) {
        // A cancelled read only hides the loader. The layout stays hidden and no winners listener
        // is attached.
        PUBGContest.hideLoader(this@MatchResultsActivity)
      }

      override fun onDataChange(dataSnapshot: DataSnapshot) {
        PUBGContest.hideLoader(this@MatchResultsActivity)
        val value: Match? = dataSnapshot.getValue(Match::class.java)
        value?.let {
          setViews(it)
        }

        val resultPlayers: ArrayList<Player> = ArrayList()

        if (dataSnapshot.child("players").exists()){
          val players: Iterable<DataSnapshot> = dataSnapshot.child("players").children
          players.forEach { snapshot ->
            val player = snapshot.getValue(Player::class.java)
            player?.let {
              // The node key is not part of the mapped fields, so it is copied into id by hand.
              it.id = snapshot.key!!
              resultPlayers.add(it)
            }
          }
          // Most kills first
          resultPlayers.sortWith(Comparator<Player> { p1, p2 -> if (p1.kills < p2.kills) 1 else if (p1.kills == p2.kills) 0 else -1 })
        }
        // The match is asserted non-null here, so a missing match node throws at this line.
        // setViews would already have been skipped for it.
        val fullResultsAdapter = MatchResultsAdapter(this@MatchResultsActivity, resultPlayers, dataSnapshot.key!!, value!!.perKill.toInt(), false)
        rv_full_results.adapter = fullResultsAdapter
        rv_full_results.layoutManager = LinearLayoutManager(this@MatchResultsActivity, LinearLayoutManager.VERTICAL, false)
        fullResultsAdapter.notifyDataSetChanged()



        // The winners list starts empty and is filled only through the child listener below.
        val winners: ArrayList<Player> = ArrayList()
        val winnerAdapter = MatchResultsAdapter(this@MatchResultsActivity, winners, dataSnapshot.key!!, value.perKill.toInt(), true)
        rv_winners.adapter = winnerAdapter
        rv_winners.layoutManager = LinearLayoutManager(this@MatchResultsActivity, LinearLayoutManager.VERTICAL, false)
        fullResultsAdapter.notifyDataSetChanged()

        winnersRef = database.child("matches").child(matchId).child("winners")
        // The listener first fires onChildAdded once for each existing winner, then again for each
        // later addition.
        winnersListener = winnersRef!!.addChildEventListener(object : ChildEventListener {
          override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
            val player: Player? = dataSnapshot.getValue(Player::class.java)
            player?.let {
              it.id = dataSnapshot.key!!
              winnerAdapter.addPlayer(it)
            }
          }

          // Changes and moves are ignored, so an edited winner keeps the values it was first added
          // with.
          override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {

          }

          // The removed winner is passed on as a Player that carries the removed node's key as its
          // id.
          override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            val player: Player? = dataSnapshot.getValue(Player::class.java)
            player?.let {
              it.id = dataSnapshot.key!!
              winnerAdapter.removePlayer(it)
            }
          }

          override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {

          }

          // A cancelled listener is ignored, and the winners list keeps whatever it already holds.
          override fun onCancelled(p0: DatabaseError) {

          }
        })
      }
    })
  }

  /**
   * Fills only the title, time and money fields of the results header. Time uses the same format
   * and epoch-millisecond reading as on the details screen.
   */
  private fun setViews(value: Match) {
    ll_parent.visibility = View.VISIBLE
    tv_title.text = value.title
    val sdf = SimpleDateFormat("dd/MM/yyyy 'at' hh:mm a", Locale.getDefault())
    val date = Date(value.time)
    tv_time.text = sdf.format(date)
    tv_win_price.text = "\u20B9 ${value.winPrice}"
    tv_per_kill.text = "\u20B9 ${value.perKill}"
    tv_entry_fee.text = "\u20B9 ${value.entryFee}"

  }
}
