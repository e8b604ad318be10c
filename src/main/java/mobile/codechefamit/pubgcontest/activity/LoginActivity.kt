/*
 * Signs a user in with email and password. A sign-in tap runs verify, checks the network, shows
 * the shared loader and calls signIn. Firebase Auth checks the credentials, then one read of
 * users/<uid> in the Realtime Database gives the User profile. The profile is saved in Hawk under
 * "user", and HomeActivity replaces this task's screens. A failure at either step hides the loader
 * and shows the error in a toast.
 */
package mobile.codechefamit.pubgcontest.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.activity_login.*

import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.addTextWatcher
import mobile.codechefamit.pubgcontest.utils.isNetworkAvailable
import mobile.codechefamit.pubgcontest.utils.isValidEmail

class LoginActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance().reference
        setViews()
    }

    private fun setViews() {
        et_email.addTextWatcher()
        et_pass.addTextWatcher()
        tv_create_acc.setOnClickListener { startActivity(Intent(this@LoginActivity, SignUpActivity::class.java)) }
        tv_signin.setOnClickListener {
            if (verify()) {
                if (isNetworkAvailable()) {
                    PUBGContest.showLoader(this)
                    signIn()
                } else {
                    Toast.makeText(this@LoginActivity, "Not connected to internet.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun signIn() {
        // Both values are trimmed here, after verify has checked the untrimmed text.
        auth.signInWithEmailAndPassword(et_email.text.toString().trim(), et_pass.text.toString().trim())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Runs only after a successful sign-in, when currentUser is set; `!!`
                        // throws if it is null. The listener reads the node once and then
                        // detaches.
                        database.child("users").child(auth.currentUser?.uid!!).addListenerForSingleValueEvent(object : ValueEventListener {
                            // The user stays on this screen and is told why.
                            override fun onCancelled(p0: DatabaseError) {
                                PUBGContest.hideLoader(this@LoginActivity)
                                Toast.makeText(this@LoginActivity, p0.message, Toast.LENGTH_LONG).show()
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // Null when nothing is stored at users/<uid>. The isAdmin copy is
                                // then skipped, but the user is still sent on to HomeActivity.
                                val user = dataSnapshot.getValue(User::class.java)
                                // "isAdmin" is copied into `isAdmin` by hand. The cast throws if the
                                // stored value is not a Boolean.
                                if (dataSnapshot.child("isAdmin").exists() && user != null) {
                                    user.isAdmin = dataSnapshot.child("isAdmin").value as Boolean
                                }
                                // The Hawk write is queued on this thread's message loop. It runs
                                // after this callback returns, so startActivity and finishAffinity
                                // are called first.
                                Handler().post {
                                    Hawk.put("user", user)
                                }
                                startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                                // Finishes this screen and any below it with the same affinity, so
                                // Back from HomeActivity does not return to login.
                                finishAffinity()
                            }
                        })


                    } else {
                        // Auth failure, such as a wrong password or unknown email. The loader is
                        // hidden and Firebase's message is shown.
                        PUBGContest.hideLoader(this)
                        Toast.makeText(baseContext, task.exception?.message, Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /**
     * Checks the fields in order and toasts only the first problem. With both fields empty, only
     * "Email is empty." appears. Returns true only when all three checks pass.
     */
    private fun verify(): Boolean {
        if (et_email.text.isEmpty()) {
            Toast.makeText(this, "Email is empty.", Toast.LENGTH_LONG).show()
        } else if (!et_email.text.isValidEmail()) {
            Toast.makeText(this, "Email is not valid.", Toast.LENGTH_LONG).show()
        } else if (et_pass.text.isEmpty()) {
            Toast.makeText(this, "Password is empty.", Toast.LENGTH_LONG).show()
        } else {
            return true
        }

        return false
    }
}
