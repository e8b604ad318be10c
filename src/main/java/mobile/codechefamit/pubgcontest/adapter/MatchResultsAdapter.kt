/*
 * Shows a match's players ranked by kills, with each row giving rank, in-game name, kill count and
 * winnings. The adapter keeps a mutable list that addPlayer, removePlayer and kill edits change,
 * and each change re-sorts the list and redraws it. For admin users, a long press opens a dialog
 * whose callbacks write under matches/matchKey in Firebase: they can remove a winner, copy a
 * player's record into winners, or set kills. The user and database reference are set in
 * onCreateViewHolder, so bind depends on a holder having been created first.
 */
package mobile.codechefamit.pubgcontest.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk

import kotlinx.android.extensions.LayoutContainer

import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.ChangeKillsDialog
import mobile.codechefamit.pubgcontest.utils.ChangeKillsListener
import mobile.codechefamit.pubgcontest.utils.LatoSemiBoldTextView

class MatchResultsAdapter(
    val context: Context,
    val list: ArrayList<Player>,
    val matchKey: String,
    private val perKillPrize: Int,
    val isWinners: Boolean
) : RecyclerView.Adapter<MatchResultsAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Assigned in onCreateViewHolder; reading it before any holder exists throws for an
     * uninitialized lateinit.
     */
    private lateinit var user: User
    private lateinit var database: DatabaseReference

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mInflater.inflate(R.layout.row_item_results, parent, false)
        // Re-read from Hawk each time a holder is created, so a later login change is picked up by
        // new rows.
        user = Hawk.get("user")
        database = FirebaseDatabase.getInstance().reference
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun addPlayer(player: Player) {
        this.list.add(player)
        sort()
    }

    fun removePlayer(player: Player) {
        this.list.remove(player)
        sort()
    }

    // Orders players by kills, highest first.
    internal fun sort() {
        // Returns 1 when o1 has fewer kills, so higher kills come first: kills 3, 7, 5 become 7,
        // 5, 3. Equal kills compare as 0, and sortWith is stable, so ties keep their insertion
        // order.
        this.list.sortWith(Comparator<Player> { o1, o2 -> if (o1.kills < o2.kills) 1 else if (o1.kills == o2.kills) 0 else -1 })
        // A full refresh is needed because every row's rank number depends on its position.
        notifyDataSetChanged()
    }

    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(data: Player) {
            if (user.isAdmin) {
                containerView.setOnLongClickListener {
                    ChangeKillsDialog(context, data, isWinners, object : ChangeKillsListener {
                        override fun onRemove(playerId: String) {
                            // Deletes the winners entry for the id the dialog passes in; the toast
                            // appears only on success, and failures show nothing.
                            database.child("matches")
                                .child(matchKey)
                                .child("winners")
                                .child(playerId)
                                .removeValue().addOnSuccessListener {
                                    Toast.makeText(context, "Removed from winners.", Toast.LENGTH_LONG).show()
                                }
                        }

                        override fun onCopy(playerId: String) {
                            // Reads the player record by data.id once, then writes it unchanged
                            // under winners with the same key.
                            database.child("matches")
                                .child(matchKey)
                                .child("players")
                                .child(data.id)
                                .addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onDataChange(dataSnap: DataSnapshot) {
                                        val player = dataSnap.getValue(Player::class.java)
                                        database.child("matches")
                                            .child(matchKey)
                                            .child("winners")
                                            .child(dataSnap.key!!)
                                            .setValue(player)
                                            .addOnSuccessListener {
                                                Toast.makeText(context, "Copied to winners!", Toast.LENGTH_LONG).show()
                                            }
                                    }

                                    // A cancelled read is ignored, so nothing is copied and no
                                    // message appears.
                                    override fun onCancelled(databaseError: DatabaseError) {}
                                })
                        }

                        override fun onSubmitClicked(kills: Long) {
                            database.child("matches")
                                .child(matchKey)
                                .child("players")
                                .child(data.id)
                                .child("kills")
                                .setValue(kills)
                                .addOnSuccessListener {
                                    // The local kill count changes only after the server write
                                    // succeeds, and sort then moves the row to its new rank.
                                    data.kills = kills
                                    sort()
                                    Toast.makeText(context, "Kills changed!", Toast.LENGTH_LONG).show()
                                }
                        }

                    }).show()
                    // Returning false leaves the long press unconsumed, so other handlers on the
                    // view may still receive it.
                    false
                }
            }

            val tvNo: LatoSemiBoldTextView = containerView.findViewById(R.id.tv_no)
            // Rank is the position plus one, which stays right because every sort redraws all
            // rows.
            tvNo.text = (adapterPosition + 1).toString()
            val tvPlayerName: LatoSemiBoldTextView = containerView.findViewById(R.id.tv_player_name)
            tvPlayerName.text = data.ign
            val tvKills: LatoSemiBoldTextView = containerView.findViewById(R.id.tv_kills)
            tvKills.text = data.kills.toString()
            val tvWinnings: LatoSemiBoldTextView = containerView.findViewById(R.id.tv_winnings)
            // With perKillPrize 10 and kills 4, this shows "₹ 40". Kills is a Long, so the product
            // is a Long too.
            tvWinnings.text = "₹ ${(perKillPrize * data.kills)}"
        }
    }
}
