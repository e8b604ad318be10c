/*
 * Registers a new account from a sign-up form. The sign-up button runs verify, then a connectivity
 * check, then a one-time Realtime Database read for the chosen username. Only when no user record
 * has that username does createAuthUser create the Firebase Auth account, write a User under
 * users/<uid>, cache it in Hawk and open HomeActivity. The loader shown before the read is hidden
 * on every failure branch or once the database write completes. auth and database are assigned in
 * onCreate, so they exist before any click handler can run.
 */
package mobile.codechefamit.pubgcontest.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_sign_up.*
import mobile.codechefamit.pubgcontest.PUBGContest
import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.models.User
import mobile.codechefamit.pubgcontest.utils.addTextWatcher
import mobile.codechefamit.pubgcontest.utils.isNetworkAvailable
import mobile.codechefamit.pubgcontest.utils.isValidEmail

class SignUpActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Root reference of the Realtime Database; every read and write here goes through its "users"
     * child.
     */
    private lateinit var database: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        auth = FirebaseAuth.getInstance()
        database = FirebaseDatabase.getInstance().reference

        setViews()
    }

    private fun setViews() {
        et_email.addTextWatcher()
        et_pass.addTextWatcher()
        et_first_name.addTextWatcher()
        et_last_name.addTextWatcher()
        et_mob.addTextWatcher()
        et_username.addTextWatcher()

        // Goes back to the previous screen instead of starting a new login screen, so the stack
        // does not grow.
        tv_signin.setOnClickListener { onBackPressed() }

        tv_signup.setOnClickListener {
            if (verify()) {
                if (this.isNetworkAvailable()) {
                    PUBGContest.showLoader(this)
                    // The name is trimmed here and again in createAuthUser, so the checked and
                    // stored value match; verify counts the untrimmed text.
                    val username = et_username.text.toString().trim()
                    // Sign up only proceeds when no existing user has this username
                    database.child("users")
                            .orderByChild("username")
                            .equalTo(username)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onCancelled(databaseError: DatabaseError) {
                                    PUBGContest.hideLoader(this@SignUpActivity)
                                    Toast.makeText(this@SignUpActivity, databaseError.message, Toast.LENGTH_LONG).show()
                                }

                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    // exists() is true when at least one child of users has this
                                    // exact username, which rejects the sign-up.
                                    if (dataSnapshot.exists()) {
                                        PUBGContest.hideLoader(this@SignUpActivity)
                                        Toast.makeText(this@SignUpActivity, "Username exists.", Toast.LENGTH_LONG).show()
                                    } else
                                        createAuthUser()
                                }
                            })
                } else
                    Toast.makeText(this, "Not connected to internet.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun createAuthUser() {
        val email = et_email.text.toString().trim()
        val password = et_pass.text.toString().trim()

        // The trimmed password is submitted, so spaces typed at either end are not part of the
        // credential.
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(OnCompleteListener {
            if (it.isSuccessful) {
                val firstName = et_first_name.text.toString().trim()
                val lastName = et_last_name.text.toString().trim()
                val mobile = et_mob.text.toString().trim()
                val username = et_username.text.toString().trim()
                val userEmail = et_email.text.toString().trim()
                val user = User(firstName, lastName, mobile, username, userEmail)
                // A successful create signs the new user in, so currentUser is expected to be set;
                // !! throws if it is null. Keying the record by uid links the profile to the Auth
                // account.
                database.child("users").child(auth.currentUser?.uid!!)
                        .setValue(user).addOnCompleteListener(OnCompleteListener { task ->
                            PUBGContest.hideLoader(this@SignUpActivity)
                            if (task.isSuccessful) {
                                // The put runs on a later pass of the main thread's queue;
                                // SplashActivity looks for this "user" key to skip login on later
                                // launches.
                                Handler().post { Hawk.put("user", user) }
                                startActivity(Intent(this@SignUpActivity, HomeActivity::class.java))
                                // Clears this activity and those below it in the task, so Back
                                // from HomeActivity does not return to sign-up or login.
                                finishAffinity()
                            } else
                                Toast.makeText(this@SignUpActivity, "User sign up un-successful.", Toast.LENGTH_SHORT).show()
                        })
            } else {
                PUBGContest.hideLoader(this@SignUpActivity)
                Toast.makeText(this@SignUpActivity, "Authentication failed.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with one toast; for example,
     * empty first name and empty email show only the first-name message.
     */
    fun verify(): Boolean {
        if (et_first_name.text.isEmpty()) {
            Toast.makeText(this, "First Name is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_last_name.text.isEmpty()) {
            Toast.makeText(this, "Last Name is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_mob.text.isEmpty()) {
            Toast.makeText(this, "Mobile no. is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        // Length counts raw characters: "12345678" (8) fails, "123456789" (9) passes.
        if (et_mob.text.length < 9) {
            Toast.makeText(this, "Mobile no. is not valid", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_username.text.isEmpty()) {
            Toast.makeText(this, "Username is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        // "ab" fails and "abc" passes; surrounding spaces count toward the length.
        if (et_username.text.length < 3) {
            Toast.makeText(this, "Username must be 3 digits long.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_email.text.isEmpty()) {
            Toast.makeText(this, "Email is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        // Reached only for non-empty text, so this toast never covers the empty case.
        if (!et_email.text.isValidEmail()) {
            Toast.makeText(this, "Email is not valid.", Toast.LENGTH_LONG).show()
            return false
        }

        if (et_pass.text.isEmpty()) {
            Toast.makeText(this, "Password is empty.", Toast.LENGTH_LONG).show()
            return false
        }

        // Five characters fail and six pass, counted before trimming.
        if (et_pass.text.length < 6) {
            Toast.makeText(this, "Password must be 6 digits long.", Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }
}
