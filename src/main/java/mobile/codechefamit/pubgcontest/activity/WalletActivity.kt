/*
 * Shows the signed-in user's wallet balance live from the Firebase Realtime Database and tops it
 * up through Razorpay Checkout. setViews attaches a listener on users/<uid>/walletBalance. That
 * listener redraws the balance and copies it into the user cached in Hawk, and onDestroy detaches
 * it. Tapping add checks the amount field, then startPayment stores the amount in amt before
 * opening checkout. onPaymentSuccess must come after that call, because it adds amt to the stored
 * balance inside a transaction.
 */
package mobile.codechefamit.pubgcontest.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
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
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.LatoBoldTextView
import mobile.codechefamit.pubgcontest.utils.LatoSemiBoldEditText

import org.json.JSONObject

class WalletActivity : AppCompatActivity(), PaymentResultListener {

    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference
    private lateinit var user: User
    /**
     * Rupee amount of the pending recharge, set by startPayment and read later by the transaction
     * in onPaymentSuccess.
     */
    private var amt: Int = 0
    private lateinit var balanceRef: DatabaseReference
    /**
     * Kept so onDestroy can detach the same listener that setViews registered on balanceRef.
     */
    private lateinit var balanceListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance().reference
        user = Hawk.get<User>("user")
        setViews()
    }

    private fun setViews() {
        //Set onClickListener
        findViewById<LatoBoldTextView>(R.id.tv_add).setOnClickListener {
            val etAmt = findViewById<LatoSemiBoldEditText>(R.id.et_amt)
            // Only blank or whitespace-only text is rejected here; the number itself is parsed in
            // startPayment.
            if (TextUtils.isEmpty(etAmt.text.toString().trim()))
                Toast.makeText(
                    this,
                    "Amount can't be empty.",
                    Toast.LENGTH_LONG
                ).show()
            else
                startPayment()
        }

        //Set back button
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        //Set wallet balance
        balanceRef = database.child("users").child(auth.currentUser?.uid!!).child("walletBalance")
        balanceListener = balanceRef.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    findViewById<LatoBoldTextView>(R.id.tv_balance).text = "₹ ${dataSnapshot.value}"
                    // Keeps the cached user in step with the server, e.g. a snapshot of 750 shows
                    // ₹ 750 and stores walletBalance 750.
                    user.walletBalance = "${dataSnapshot.value}".toLong()
                    Hawk.put("user", user)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the listener would keep delivering updates to a destroyed activity;
        // balanceRef is assigned in setViews during onCreate, so it is initialized by now.
        balanceRef.removeEventListener(balanceListener)
    }

    override fun onPaymentError(code: Int, response: String?) {
        Toast.makeText(this, "Payment Failed.", Toast.LENGTH_LONG).show()
    }

    override fun onPaymentSuccess(p0: String?) {
        PUBGContest.showLoader(this)
        database.child("users").child(auth.currentUser?.uid!!).child("walletBalance")
            .runTransaction(object : Transaction.Handler {
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    // A failed transaction shows the database error message, otherwise the success
                    // text; either way the amount field is cleared and the loader hidden.
                    Toast.makeText(this@WalletActivity, error?.message ?: "Payment Success.", Toast.LENGTH_LONG).show()
                    findViewById<LatoSemiBoldEditText>(R.id.et_amt).setText("")
                    PUBGContest.hideLoader(this@WalletActivity)
                }

                override fun doTransaction(p0: MutableData): Transaction.Result {
                    // Adds amt to the current balance, e.g. 500 + 250 = 750; if the node reads
                    // null, the data is committed unchanged rather than being set to amt.
                    p0.value = (p0.value?.toString()?.toLong() ?: return Transaction.success(p0)) + amt
                    return Transaction.success(p0)
                }
            })
    }

    private fun startPayment() {
        val etAmt = findViewById<LatoSemiBoldEditText>(R.id.et_amt)
        amt = etAmt.text.toString().trim().toInt()
        val co = Checkout()
        co.setImage(R.mipmap.ic_launcher)

        try {
            val options = JSONObject()
            options.put("name", "Acme Arena")
            options.put("description", "Wallet Recharge.")
            options.put("currency", "INR")
            // Razorpay takes the amount in paise, so 250 rupees becomes 25000.
            options.put("amount", amt * 100)
            co.open(this, options)

        } catch (e: Exception) {
            Log.e("Error", "Error in starting Razorpay Checkout", e)
        }

    }
}
