/*
 * Shows match records as rows in a RecyclerView, and every row is drawn in one of three modes
 * (listed, ongoing or finished) set by the adapter-wide type. The adapter keeps two parallel
 * lists, matches and their database keys, and they must stay index-aligned, so every change edits
 * both and then notifies the view. Binding reads the Firebase Realtime Database under
 * matches/<key>. A listed row keeps a live players listener, which is detached when the row is
 * rebound or recycled, and it calls checkJoined to wire the join button. Joining first takes the
 * entry fee from users/<uid>/walletBalance in a transaction and writes the player entry only after
 * that commits. Admin long-presses open dialogs that move a match between states or delete it.
 */
package mobile.codechefamit.pubgcontest.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_item_match.view.*

import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.activity.AddMatchActivity
import mobile.codechefamit.pubgcontest.activity.MatchDetailsActivity
import mobile.codechefamit.pubgcontest.activity.MatchResultsActivity
import mobile.codechefamit.pubgcontest.activity.WalletActivity
import mobile.codechefamit.pubgcontest.models.LiveDetails
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.Player
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.FinishMatchDialog
import mobile.codechefamit.pubgcontest.utils.FinishMatchListener
import mobile.codechefamit.pubgcontest.utils.JoinMatchDialog
import mobile.codechefamit.pubgcontest.utils.JoinMatchListener
import mobile.codechefamit.pubgcontest.utils.Matches
import mobile.codechefamit.pubgcontest.utils.StartMatchDialog
import mobile.codechefamit.pubgcontest.utils.StartMatchListener

/**
 * Adapter whose every row uses the same mode, given by type. It owns and edits list and keys,
 * where keys[i] is the database key of list[i].
 */
class MatchesAdapter(
    val context: Context,
    private val type: Matches,
    private val list: ArrayList<Match>,
    private val keys: ArrayList<String>

) : RecyclerView.Adapter<MatchesAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * database, auth and user are filled in onCreateViewHolder, and RecyclerView always creates a
     * holder before it binds one, so bind and checkJoined can use them.
     */
    private lateinit var database: DatabaseReference
    private lateinit var auth: FirebaseAuth
    private lateinit var user: User

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.row_item_match, parent, false)
        // These are set again on every holder creation, so user is the Hawk-stored user as of the
        // latest creation, not a live copy.
        database = FirebaseDatabase.getInstance().reference
        auth = FirebaseAuth.getInstance()
        user = Hawk.get("user")
        return ViewHolder(view)
    }

    /**
     * The same position indexes both lists, which is why every mutator keeps them aligned.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = list[position]
        val key = keys[position]
        holder.bind(match, key)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The newest match goes to the top at index 0 of both lists. With three rows, the new match
     * becomes row 0 and the old rows move to 1, 2 and 3.
     */
    fun addMatch(match: Match, key: String) {
        list.add(0, match)
        keys.add(0, key)
        notifyItemInserted(0)
    }

    fun deleteMatch(match: Match, key: String) {
        // The index is taken before removal, because once the match is gone indexOf no longer
        // finds it.
        val index = list.indexOf(match)
        list.remove(match)
        // The key is removed by value, separately from the match, so both lists lose the entry at
        // the same index only when match and key belong together.
        keys.remove(key)
        notifyItemRemoved(index)
    }

    /**
     * Both lists are emptied together, and the whole view is redrawn because no single item range
     * describes the change.
     */
    fun clearAll() {
        list.clear()
        keys.clear()
        notifyDataSetChanged()
    }

    /**
     * A recycled row must stop getting player counts for a match it no longer shows.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.removePlayersListener()
    }

    /**
     * Inner class, so rows reach the adapter's database, auth, user and context. LayoutContainer
     * lets the synthetic view lookups on containerView be cached.
     */
    inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),LayoutContainer {
        // The live players listener of the listed match this row shows
        private var playersRef: DatabaseReference? = null
        /**
         * Kept together with playersRef because a listener can only be detached from the reference
         * it was added to.
         */
        private var playersListener: ValueEventListener? = null

        /**
         * When no listener is attached this does nothing, so bind and onViewRecycled can both call
         * it.
         */
        fun removePlayersListener() {
            playersListener?.let { playersRef?.removeEventListener(it) }
            playersListener = null
        }

        fun bind(data: Match, key: String) {
            // Rows are reused, so the previous match's listener goes first, and room details start
            // hidden because only the ongoing path reveals them.
            removePlayersListener()
            containerView.ll_roomDetails.visibility = View.GONE
            if (data.bannerImage.isNotEmpty()) {
                Picasso.get()
                    .load(data.bannerImage)
                    .fit()
                    .centerCrop()
                    .into(containerView.iv_banner)
                containerView.iv_banner.visibility = View.VISIBLE
            } else {
                // Cancelling stops a pending load for a match this row showed before from filling
                // the hidden banner later.
                Picasso.get().cancelRequest(containerView.iv_banner)
                containerView.iv_banner.visibility = View.GONE
            }
            containerView.tv_title.text = data.title
            // time is epoch milliseconds, printed day/month/year with a 12-hour clock and AM/PM
            // marker, and the marker text follows the default locale.
            containerView.tv_time.text =
                SimpleDateFormat(
                    "dd/MM/yyyy 'at' hh:mm a",
                    Locale.getDefault()
                ).format(Date(data.time))
            containerView.tv_win_price.text = data.winPrice
            containerView.tv_per_kill.text = data.perKill
            containerView.tv_entry_fee.text = data.entryFee
            containerView.tv_type.text = data.type.name
            containerView.tv_version.text = data.version.name
            containerView.tv_map.text = data.map

            // type is the same for every row, so all rows in one adapter take the same branch.
            when (type) {
                Matches.LISTED -> {
                    // Only admins get a long-press action, since user is fixed for the adapter.
                    if (user.isAdmin) {
                        containerView.setOnLongClickListener {
                            StartMatchDialog(context, object : StartMatchListener {
                                override fun onSubmitClicked(
                                    roomId: String,
                                    password: String,
                                    youtubeId: String
                                ) {
                                    // The match becomes ONGOING only after its live details are
                                    // written, so the type change never happens when the details
                                    // write failed.
                                    database.child("matches")
                                        .child(key)
                                        .child("liveDetails")
                                        .setValue(LiveDetails(roomId, password, youtubeId))
                                        .addOnSuccessListener {
                                            database.child("matches").child(key)
                                                .child("matchType")
                                                .setValue(Matches.ONGOING)
                                        }
                                }

                                override fun onEditMatch() {
                                    context.startActivity(
                                        Intent(context, AddMatchActivity::class.java).putExtra(
                                            "extra_match_id", key
                                        )
                                    )
                                }

                                // This removes the whole match node, players and liveDetails
                                // included, and the toast appears only when the removal succeeds.
                                override fun onDeleteClicked() {
                                    database
                                        .child("matches").child(key)
                                        .removeValue().addOnSuccessListener {
                                            Toast.makeText(
                                                context,
                                                "Match Deleted Successfully!",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                }
                            }).show()

                            true
                        }
                    }

                    containerView.setOnClickListener {
                        context.startActivity(
                            Intent(
                                context, MatchDetailsActivity::class.java
                            ).putExtra("extra_match_id", key)
                        )
                    }
                    containerView.ll_listed.visibility = View.VISIBLE
                    containerView.ll_result.visibility = View.GONE
                    // The bar's maximum is the player limit, converted from Long to Int.
                    containerView.pb_join.max = data.totalPlayers.toInt()

                    // A row shown before for another match starts from the layout's Join, and only
                    // join checks of this match, while it is not full, reach it
                    containerView.tv_join.text = "Join"
                    containerView.tv_join.setOnClickListener(null)
                    // The tag marks which match this row currently shows. checkJoined compares it
                    // with its key and drops answers that arrive after the row changed.
                    containerView.tag = key
                    var totalJoined = 0
                    playersRef = database.child("matches").child(key).child("players")
                    // addValueEventListener fires once with the current players and again on every
                    // change, so the count stays live until the listener is removed.
                    playersListener = playersRef!!.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(players: DataSnapshot) {
                                if (players.exists()) {
                                    // Each child of players is one joined user. With 30 children
                                    // and a limit of 100, the bar shows 30 and the text reads "30
                                    // / 100".
                                    totalJoined =
                                        players.children.count()
                                    containerView.pb_join.progress = totalJoined
                                    containerView.tv_attendees.text = "$totalJoined / ${data.totalPlayers}"
                                    // When the count reaches the limit, clearing the tag makes any
                                    // pending checkJoined answer return early, so the full state
                                    // wins over Joined.
                                    if (totalJoined.toLong() == data.totalPlayers) {
                                        containerView.tag = null
                                        containerView.tv_join.setOnClickListener(null)
                                        containerView.tv_join.text = context.getString(R.string.match_full)
                                    } else {
                                        checkJoined(key, containerView, data)
                                    }

                                } else {
                                    // With no players node the count is zero, and the join check
                                    // still runs so the button gets its listener.
                                    containerView.pb_join.progress = 0
                                    containerView.tv_attendees.text = "0 / ${data.totalPlayers}"
                                    checkJoined(key, containerView, data)
                                }
                            }

                            // Read errors are ignored, and the row keeps whatever it showed
                            // before.
                            override fun onCancelled(p0: DatabaseError) {}

                        })
                }


                Matches.ONGOING -> {
                    if (user.isAdmin) {

                        containerView.setOnLongClickListener {

                            FinishMatchDialog(context, object : FinishMatchListener {
                                // Finishing sets the type to FINISHED and leaves liveDetails in
                                // place.
                                override fun onFinish() {
                                    database
                                        .child("matches")
                                        .child(key).child("matchType")
                                        .setValue(Matches.FINISHED)
                                }

                                // Cancelling moves the match back to LISTED. liveDetails is not
                                // removed.
                                override fun onCancel() {
                                    database
                                        .child("matches")
                                        .child(key).child("matchType")
                                        .setValue(Matches.LISTED)
                                }

                            })
                                .show()
                            true
                        }
                    }

                    containerView.setOnClickListener {
                        context.startActivity(
                            Intent(
                                context, MatchDetailsActivity::class.java
                            ).putExtra("extra_match_id", key)
                        )
                    }

                    containerView.ll_listed.visibility = View.GONE
                    containerView.ll_result.visibility = View.VISIBLE
                    containerView.tv_watch.text = context.getString(R.string.spectate)
                    containerView.tv_join_status.visibility = View.GONE
                    // This needs a signed-in user, since with none the !! throws. It makes two
                    // chained one-time reads: first whether this user is in players, then the live
                    // details.
                    database
                        .child("matches")
                        .child(key)
                        .child("players")
                        .child(auth.currentUser?.uid!!)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                database
                                    .child("matches")
                                    .child(key)
                                    .child("liveDetails")
                                    .addListenerForSingleValueEvent(object : ValueEventListener {
                                        override fun onDataChange(dataSnap: DataSnapshot) {
                                            // value is null when the match has no liveDetails
                                            // node, and the room id and password fields then get
                                            // null text.
                                            val value = dataSnap.getValue(LiveDetails::class.java)
                                            containerView.tv_watch.setOnClickListener {
                                                watchYoutubeVideo(value?.youtubeId!!)
                                            }
                                            containerView.tv_room_id.text = value?.roomId
                                            containerView.tv_password.text = value?.password
                                            // Room details are only shown to players who joined
                                            if (dataSnapshot.exists()) {
                                                containerView.ll_roomDetails.visibility =
                                                    View.VISIBLE
                                            }
                                        }

                                        override fun onCancelled(p0: DatabaseError) {}
                                    })
                            }

                            override fun onCancelled(p0: DatabaseError) {
                            }

                        })
                }

                Matches.FINISHED -> {
                    // A finished match offers admins only deletion, through StartMatchDialog
                    // called with the extra true argument. Edit and submit do nothing here.
                    if (user.isAdmin) containerView.setOnLongClickListener {

                        StartMatchDialog(context, object : StartMatchListener {
                            override fun onDeleteClicked() {
                                database
                                    .child("matches")
                                    .child(key).removeValue()
                                    .addOnSuccessListener {
                                        Toast.makeText(
                                            context,
                                            "Match Deleted Successfully!",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                            }

                            override fun onEditMatch() {
                            }

                            override fun onSubmitClicked(
                                roomId: String,
                                password: String,
                                youtubeId: String
                            ) {
                            }
                        },true).show()
                        true
                    }

                    containerView.ll_listed.visibility = View.GONE
                    containerView.ll_result.visibility = View.VISIBLE


                    // The watch button in every finished row opens the same fixed video id,
                    // whatever the match.
                    containerView.tv_watch.setOnClickListener {
                        watchYoutubeVideo("uCd6tbUAy6o")
                    }
                    // Tapping a finished row opens its results screen, not the details screen.
                    containerView.setOnClickListener {
                        context.startActivity(
                            Intent(
                                context, MatchResultsActivity::class.java
                            ).putExtra("extra_match_id", key)
                        )
                    }
                    // One read of this user's entry in players sets the status text to Joined or
                    // Not joined.
                    database
                        .child("matches")
                        .child(key)
                        .child("players")
                        .child(auth.currentUser?.uid!!)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(playerSnapshot: DataSnapshot) {
                                if (playerSnapshot.exists()) {
                                    containerView.tv_join_status.text =
                                        context.getString(R.string.joined)
                                } else {
                                    containerView.tv_join_status.text =
                                        context.getString(R.string.not_joined)
                                }
                            }

                            override fun onCancelled(p0: DatabaseError) {}

                        })

                }
            }

        }
    }

    /**
     * Runs one read of the current user's entry under the match's players. If the entry exists,
     * the button shows Joined and keeps no click listener, because bind cleared it. Otherwise the
     * button gets a click that checks the balance before offering the join dialog.
     */
    fun checkJoined(key: String, containerView: View?, match: Match) {
        database
            .child("matches")
            .child(key)
            .child("players")
            .child(auth.currentUser?.uid!!)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(playerSnapshot: DataSnapshot) {
                    // A row rebound to another match or marked full no longer has this key as its
                    // tag. A null containerView also fails the test, since null differs from key.
                    if (containerView?.tag != key) return

                    if (playerSnapshot.exists()) {
                        containerView?.findViewById<TextView>(R.id.tv_join)?.text =
                            context.getString(R.string.joined)
                    } else {
                        containerView?.findViewById<TextView>(R.id.tv_join)?.setOnClickListener {

                            // This is a local check against the balance stored in Hawk, read again
                            // on each tap. The transaction below is what decides on the server.
                            // entryFee is a String, and text that is not numeric makes toLong
                            // throw.
                            if (Hawk.get<User>("user").walletBalance >= match.entryFee.toLong()) {

                                // The username is taken when the button is tapped and goes into
                                // the Player entry written after payment.
                                val username = user.username
                                JoinMatchDialog(context, object : JoinMatchListener {
                                    override fun onSubmitClicked(ign: String) {
                                        // Deduct the entry fee from the wallet, then register the player
                                        database
                                            .child("users")
                                            .child(auth.currentUser?.uid!!)
                                            .child("walletBalance")
                                            .runTransaction(object : Transaction.Handler {
                                                // The handler can run more than once, each time on
                                                // the latest value the client knows, until the write
                                                // matches the server.
                                                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                                                    // With no balance known yet, the run is retried with the stored one
                                                    val balance = mutableData.value?.toString()?.toLong()
                                                        ?: return Transaction.success(mutableData)
                                                    // An abort finishes with committed false. With a
                                                    // stored 50 and a fee of 20 the node becomes 30,
                                                    // while a stored 10 aborts and leaves it unchanged.
                                                    if (balance < match.entryFee.toLong()) return Transaction.abort()
                                                    mutableData.value = balance - match.entryFee.toLong()
                                                    return Transaction.success(
                                                        mutableData
                                                    )
                                                }

                                                override fun onComplete(
                                                    databaseError: DatabaseError?,
                                                    committed: Boolean,
                                                    dataSnapshot: DataSnapshot?
                                                ) {
                                                    // Only a paid fee registers the player
                                                    if (databaseError != null || !committed) {
                                                        // A database error shows its own message. A clean
                                                        // abort has no error and falls back to the
                                                        // insufficient-balance text.
                                                        Toast.makeText(context, databaseError?.message ?: "Wallet Balance Insufficient!", Toast.LENGTH_LONG).show()
                                                        return
                                                    }
                                                    // The player entry is keyed by uid, so joining twice
                                                    // overwrites the single entry and does not add a
                                                    // second one.
                                                    database
                                                        .child("matches")
                                                        .child(key)
                                                        .child("players")
                                                        .child(auth.currentUser?.uid!!)
                                                        .setValue(
                                                            Player(
                                                                username = username,
                                                                ign = ign
                                                            )
                                                        )
                                                        .addOnSuccessListener {
                                                            // Success disables the button here at once. The live
                                                            // players listener also fires with the new count,
                                                            // and the bar and attendee text update from that.
                                                            containerView.findViewById<TextView>(R.id.tv_join).text =
                                                                context.getString(R.string.joined)
                                                            containerView.findViewById<TextView>(R.id.tv_join).setOnClickListener(
                                                                null
                                                            )
                                                            Toast.makeText(
                                                                context,
                                                                "Joined Successfully!",
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                        }
                                                }

                                            })

                                    }

                                }).show()
                            } else {
                                // If the local balance is below the fee, the user is sent to the
                                // wallet screen and no dialog opens.
                                context.startActivity(
                                    Intent(
                                        context,
                                        WalletActivity::class.java
                                    )
                                )
                                Toast.makeText(
                                    context,
                                    "Wallet Balance Insufficient!",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                    }
                }

                override fun onCancelled(p0: DatabaseError) {
                }

            })
    }

    /**
     * Tries the YouTube app first through the vnd.youtube scheme.
     */
    fun watchYoutubeVideo(id: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://www.youtube.com/watch?v=$id")
        )
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            context.startActivity(webIntent)
        }

    }

}
