// Stand-in for Firebase Authentication: in-process e-mail and password accounts, kept per
// running Application. Results come as already-complete Tasks (their listeners run on the main
// thread); a successful sign-up or sign-in sets currentUser.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApplication
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // This stub accepts any password and any e-mail form and fails with a plain Exception.
        // Firebase, by contrast, rejects passwords under six characters and malformed addresses
        // with its own exception types.
        if (accounts.containsKey(email.lowercase())) {
            return Tasks.forException(Exception("An account with the e-mail $email already exists."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email)
        accounts[email.lowercase()] = Account(password, user)
        return signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
                ?: return Tasks.forException(Exception("No account is registered with the e-mail $email."))
        if (account.password != password) {
            return Tasks.forException(Exception("The password does not match this account."))
        }
        return signedIn(account.user)
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instances = PerApplication { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.get()
    }
}
