/*
 * Checks where the splash screen routes: to login while no user is saved, then to home once an
 * admin has logged in, where an added match shows as the first listed row.
 */
package mobile.codechefamit.pubgcontest

import mobile.codechefamit.pubgcontest.activity.HomeActivity
import mobile.codechefamit.pubgcontest.activity.LoginActivity
import mobile.codechefamit.pubgcontest.activity.SplashActivity
import mobile.codechefamit.pubgcontest.utils.Matches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun opensLoginWithoutSavedUserAndHomeWithOne() {
        launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, nextClass())

        val home = logIn(admin = true)
        assertTrue(user().isAdmin)
        // Splash is launched again so that it routes using the user that logIn left saved.
        launch(SplashActivity::class.java)
        assertEquals(HomeActivity::class.java.name, nextClass())

        addMatch()
        assertEquals("Erangel Cup", home.rows(Matches.LISTED).row().text(R.id.tv_title))
    }
}
