/*
 * Lists one category of matches from the Firebase realtime database, chosen by the Matches value
 * given to newInstance. onCreateView reads that category, the database root and the stored user;
 * onViewCreated builds the adapter and runs a one-shot query that hides the loader when the
 * category is empty. Between onStart and onStop, a child listener filtered on matchType passes
 * added and removed matches to the adapter. onStop clears the adapter and detaches that listener,
 * so each start reloads the whole list. Admins on the listed category also get a button to add a
 * match or to credit a user's wallet by e-mail.
 */
package mobile.codechefamit.pubgcontest.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.fragment_match.view.*
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.activity.AddMatchActivity
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.adapter.MatchesAdapter
import mobile.codechefamit.pubgcontest.models.Match
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.AddBalanceDialog
import mobile.codechefamit.pubgcontest.utils.AddBalanceListener
import mobile.codechefamit.pubgcontest.utils.AddDialog
import mobile.codechefamit.pubgcontest.utils.AddListener
import mobile.codechefamit.pubgcontest.utils.Matches

class MatchFragment : Fragment() {

    /**
     * Category shown here, compared against each match's matchType field by name.
     */
    private lateinit var type: Matches
    lateinit var database: DatabaseReference
    /**
     * Set in onAttach by a cast, so attaching to any other activity throws there.
     */
    lateinit var homeActivity: HomeActivity
    private lateinit var adapter: MatchesAdapter
    private lateinit var user: User

    companion object {
        fun newInstance(type: Matches): MatchFragment {
            val bundle = Bundle()
            // onCreateView reads the category back from this key, and arguments survive the
            // fragment being recreated.
            bundle.putSerializable("extra_match_type", type)
            val fragment = MatchFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        homeActivity = activity as HomeActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A fragment created without newInstance has no arguments, so this cast of null throws.
        type = arguments?.getSerializable("extra_match_type") as Matches
        database = FirebaseDatabase.getInstance().reference
        // The user comes from Hawk storage and decides below whether the admin button is shown.
        user = Hawk.get("user")

        return inflater.inflate(R.layout.fragment_match, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both lists start empty; matches arrive only through newMatchListener after onStart
        // attaches it.
        adapter = MatchesAdapter(homeActivity, type, ArrayList(), ArrayList())
        this.view!!.rv_matches.layoutManager = LinearLayoutManager(homeActivity, LinearLayoutManager.VERTICAL, false)
        this.view!!.rv_matches.adapter = adapter
        adapter.notifyDataSetChanged()

        // The loader stays visible until a child arrives or getMatches finds no match of this
        // type.
        this.view!!.mkl.visibility = View.VISIBLE

        if(type == Matches.LISTED && user.isAdmin) {
            this.view!!.fab_btn.visibility = View.VISIBLE
            this.view!!.fab_btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val addDialog = AddDialog(homeActivity, object : AddListener {

                        override fun onAddMatch() {
                            startActivity(Intent(homeActivity, AddMatchActivity::class.java))
                        }

                        override fun onAddBalance() {
                            val addBalDialog = AddBalanceDialog(homeActivity, object : AddBalanceListener {

                                override fun onSubmitClicked(email: String, balance: Long) {
                                    // This is a one-time read, so the lookup does not keep
                                    // listening after the user is found.
                                    database.child("users").orderByChild("email").equalTo(email)
                                        .addListenerForSingleValueEvent(object : ValueEventListener {

                                            override fun onDataChange(data: DataSnapshot) {
                                                if(data.exists()) {
                                                    // Only the first user with this e-mail is credited,
                                                    // even if several share it.
                                                    val walletBal = database.child("users").child(data.children.first().key.toString()).child("walletBalance")
                                                    // A transaction runs doTransaction again if another
                                                    // write changes the balance first, so concurrent
                                                    // credits are not lost.
                                                    walletBal.runTransaction(object : Transaction.Handler{
                                                        override fun onComplete(
                                                            p0: DatabaseError?,
                                                            p1: Boolean,
                                                            p2: DataSnapshot?
                                                        ) {
                                                            // Shows the database error message if the write
                                                            // failed, otherwise the success text.
                                                            Toast.makeText(homeActivity, p0?.message ?: "Balance Added Successfully!", Toast.LENGTH_LONG).show()
                                                        }

                                                        override fun doTransaction(mutableData: MutableData): Transaction.Result {
                                                            // If the local value is null, the data is returned
                                                            // unchanged and nothing is added. Otherwise the sum
                                                            // is written, for example a stored 50 plus a credit
                                                            // of 20 becomes 70. Text that is not a number makes
                                                            // toLong throw.
                                                            val currentBalance = mutableData.value?.toString()?.toLong() ?: return Transaction.success(mutableData)
                                                            mutableData.value = (currentBalance+balance)
                                                            return Transaction.success(mutableData)
                                                        }

                                                    })
                                                } else {
                                                    Toast.makeText(homeActivity, "E-mail doesn't exist.", Toast.LENGTH_LONG).show()
                                                }
                                            }

                                            override fun onCancelled(p0: DatabaseError) {

                                            }
                                        })
                                }

                            })
                            addBalDialog.show()
                        }

                    })
                    addDialog.show()
                }
            })
        }

        getMatches()
    }

    // Hides the loader when no match of this type exists.
    private fun getMatches() {
        // limitToFirst(1) keeps this existence check to at most one record.
        val query = database.child("matches").orderByChild("matchType")
        query.equalTo(type.name).limitToFirst(1).addListenerForSingleValueEvent(object: ValueEventListener{

            override fun onDataChange(data: DataSnapshot) {
                if(!data.exists()) {
                    view?.mkl?.visibility = View.GONE
                }
            }

            override fun onCancelled(p0: DatabaseError) {

            }

        })
    }

    /**
     * The same instance is passed to addChildEventListener and removeEventListener, so onStop can
     * detach exactly what onStart attached.
     */
    private val newMatchListener = object : ChildEventListener {

        override fun onCancelled(p0: DatabaseError) {

        }

        override fun onChildMoved(p0: DataSnapshot, p1: String?) {

        }

        override fun onChildChanged(p0: DataSnapshot, p1: String?) {

        }

        // Children that already exist when the listener attaches also arrive here. Snapshots that
        // cannot map to Match are skipped.
        override fun onChildAdded(data: DataSnapshot, p1: String?) {
            view!!.mkl.visibility = View.GONE
            val match = data.getValue(Match::class.java)
            if(match != null)
                adapter.addMatch(match, data.key!!)
        }

        override fun onChildRemoved(data: DataSnapshot) {
            view!!.mkl.visibility = View.GONE
            val match = data.getValue(Match::class.java)
            if(match != null)
                adapter.deleteMatch(match, data.key!!)
        }

    }

    override fun onStart() {
        super.onStart()
        // Same filter as getMatches but with no limit, so every match of this type is delivered
        // and later changes follow.
        val query = database.child("matches").orderByChild("matchType")
        query.equalTo(type.name).addChildEventListener(newMatchListener)
    }

    override fun onStop() {
        super.onStop()
        // Clearing here prevents duplicates, because reattaching in onStart replays every existing
        // child as added.
        adapter.clearAll()
        val query = database.child("matches").orderByChild("matchType")
        query.equalTo(type.name).removeEventListener(newMatchListener)
    }

}
