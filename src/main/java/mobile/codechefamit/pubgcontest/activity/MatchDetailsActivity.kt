/*
 * Shows one match, read once from the database, with its details and the names of its players.
 * onCreate hides the layout and takes the match id from the intent. getDetails shows a loader and
 * reads matches/<id> once, then hides the loader in either callback. A match that maps to a value
 * is passed to setViews, which makes the layout visible and fills it. The player names are filled
 * in separately from the same snapshot, whether or not the match itself mapped.
 */
package mobile.codechefamit.pubgcontest.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_match.*

import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.utils.setListViewHeightBasedOnItems

class MatchDetailsActivity : AppCompatActivity() {

  private lateinit var database: DatabaseReference

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_match)
    database = FirebaseDatabase.getInstance().reference

    // The layout stays hidden until a match loads, because only setViews shows it. If the match
    // node is missing or the read is cancelled, the screen stays empty; a cancelled read is toasted.
    ll_parent.visibility = View.GONE

    // The starter must put a String under extra_match_id, because getDetails takes a non-null id.
    val matchId = intent.extras.getString("extra_match_id")

    getDetails(matchId)
  }

  /**
   * A single-value read gets no later updates, so edits to the match after the screen opens are
   * not shown.
   */
  private fun getDetails(matchId: String) {
    PUBGContest.showLoader(this)

    database.child("matches").child(matchId).addListenerForSingleValueEvent(object : ValueEventListener {
      override fun onCancelled(p0: DatabaseError) {
        PUBGContest.hideLoader(this@MatchDetailsActivity)
        Toast.makeText(this@MatchDetailsActivity, p0.message, Toast.LENGTH_LONG).show()
      }

      override fun onDataChange(dataSnapshot: DataSnapshot) {
        PUBGContest.hideLoader(this@MatchDetailsActivity)
        val value: Match? = dataSnapshot.getValue(Match::class.java)
        value?.let {
          setViews(it)
        }
        if(dataSnapshot.child("players").exists()){
          val players: Iterable<DataSnapshot> = dataSnapshot.child("players").children
          // The array is sized to the child count, so each player child fills one slot in the
          // order it is iterated. For example, three children fill indexes 0 to 2.
          val igns = arrayOfNulls<String>(dataSnapshot.child("players").childrenCount.toInt())
          var i = 0
          for (player in players) {
            val p = player.getValue(Player::class.java)
            // If a child does not map to a Player, p is null and the row shows the text null after
            // the bullet.
            igns[i] = "\u2022 ${p?.ign}"
            i++
          }
          // Each row uses the custom list_item layout, with the text put into its
          // android.R.id.text1 view.
          val arrayAdapter : ArrayAdapter<String> = ArrayAdapter(this@MatchDetailsActivity, R.layout.list_item, android.R.id.text1, igns)
          listView.adapter = arrayAdapter
          listView.setListViewHeightBasedOnItems()
          arrayAdapter.notifyDataSetChanged()
        }
      }
    })
  }

  private fun setViews(value: Match) {
    ll_parent.visibility = View.VISIBLE
    // An empty bannerImage hides the image view instead of loading nothing into it.
    if(value.bannerImage.isNotEmpty()){
      Picasso.get().load(value.bannerImage).fit().centerCrop().into(iv_banner)
      iv_banner.visibility = View.VISIBLE
    }else{
      iv_banner.visibility = View.GONE
    }
    tv_title.text = value.title
    // The format gives day/month/year, the literal "at", then a 12-hour clock with an AM/PM
    // marker, in the device locale and time zone. Date(value.time) reads time as milliseconds
    // since the epoch.
    val sdf = SimpleDateFormat("dd/MM/yyyy 'at' hh:mm a", Locale.getDefault())
    val date = Date(value.time)
    tv_time.text = sdf.format(date)
    // Each amount is shown after a rupee sign, as the value's own string form.
    tv_win_price.text = "\u20B9 ${value.winPrice}"
    tv_per_kill.text = "\u20B9 ${value.perKill}"
    tv_entry_fee.text = "\u20B9 ${value.entryFee}"
    tv_type.text = value.type.name
    tv_version.text = value.version.name
    tv_map.text = value.map
  }
}
