/*
 * Drives the Login and Sign-up screens through their fields and buttons. Each test then checks the
 * toast shown, the database, the signed-in account, the user stored by Hawk and the next started
 * activity. Validation tests correct one field per step, so a message can only appear once every
 * earlier field passes, which checks the order in which the screens validate.
 */
package mobile.codechefamit.pubgcontest

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.LoginActivity
import mobile.codechefamit.pubgcontest.activity.SignUpActivity
import mobile.codechefamit.pubgcontest.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AccountTest : AppTest() {

    /**
     * The defaults make a valid sign-up, so callers override only the fields under test.
     */
    private fun Activity.fill(first: String = "Bob", last: String = "Ray", mobile: String = "912345678",
                              username: String = "bobray", email: String = "bob@example.com", pass: String = "secret2") {
        type(R.id.et_first_name, first)
        type(R.id.et_last_name, last)
        type(R.id.et_mob, mobile)
        type(R.id.et_username, username)
        type(R.id.et_email, email)
        type(R.id.et_pass, pass)
    }

    @Test
    fun signUpFromLoginWritesProfileSavesUserAndOpensHome() {
        launch(LoginActivity::class.java).tap(R.id.tv_create_acc)
        val signUp = next() as SignUpActivity
        // The surrounding spaces check that the first name is trimmed before it is stored.
        signUp.fill(first = " Bob ")
        signUp.tap(R.id.tv_signup)

        assertEquals(HomeActivity::class.java.name, nextClass())
        val expected = User("Bob", "Ray", "912345678", "bobray", "bob@example.com")
        // Both the database record and Hawk's copy must equal the entered profile.
        assertEquals(expected, read("users/$uid").getValue(User::class.java))
        assertEquals(expected, user())
    }

    @Test
    fun wrongPasswordToastsSignInErrorAndStays() {
        account("ann@example.com")
        val login = launch(LoginActivity::class.java)
        login.type(R.id.et_email, "ann@example.com")
        login.type(R.id.et_pass, "wrong12")
        login.tap(R.id.tv_signin)

        // A failed sign-in starts nothing, keeps the login screen open and closes the latest
        // dialog.
        assertToast("The password does not match this account.")
        assertNull(nextClass())
        assertFalse(login.isFinishing)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun signUpChecksFieldsInOrderAndWritesNothing() {
        val signUp = launch(SignUpActivity::class.java)
        signUp.fill("", "", "", "", "", "")
        // Step one changes nothing, since every field starts empty. After that, eight digits for
        // the mobile, two characters for the username and five for the password are each refused,
        // while the defaults pass.
        val steps = listOf(
                {} to "First Name is empty.",
                { signUp.fill(last = "", mobile = "", username = "", email = "", pass = "") } to "Last Name is empty.",
                { signUp.fill(mobile = "12345678", username = "", email = "", pass = "") } to "Mobile no. is not valid",
                { signUp.fill(username = "bo", email = "", pass = "") } to "Username must be 3 digits long.",
                { signUp.fill(email = "bob@", pass = "") } to "Email is not valid.",
                { signUp.fill(pass = "12345") } to "Password must be 6 digits long.")
        for ((change, message) in steps) {
            change()
            signUp.tap(R.id.tv_signup)
            assertToast(message)
        }

        // A refused form leaves no users node and no signed-in account.
        assertFalse(read("users").exists())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(nextClass())
    }

    @Test
    fun takenUsernameIsRefused() {
        // account() takes the username from the email before '@', so this record's username equals
        // the default sign-up username.
        account("bobray@example.com")
        val signUp = launch(SignUpActivity::class.java)
        signUp.fill()
        signUp.tap(R.id.tv_signup)

        assertToast("Username exists.")
        // Only the existing record remains.
        assertEquals(1, read("users").childrenCount)
        assertNull(nextClass())
        assertFalse(dialog().isShowing)
    }

    @Test
    fun logInChecksEmailThenPassword() {
        val login = launch(LoginActivity::class.java)
        // Only the email changes per step; the password stays empty, so the last step reaches the
        // password check.
        val steps = listOf(
                "" to "Email is empty.",
                "ann@" to "Email is not valid.",
                "ann@example.com" to "Password is empty.")
        for ((email, message) in steps) {
            login.type(R.id.et_email, email)
            login.tap(R.id.tv_signin)
            assertToast(message)
        }
        assertNull(nextClass())
    }
}
