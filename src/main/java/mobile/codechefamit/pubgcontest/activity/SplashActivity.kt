/*
 * Routes each launch by whether Hawk holds a "user" entry: present opens HomeActivity, absent
 * opens LoginActivity, and the splash always finishes so Back skips it.
 */
package mobile.codechefamit.pubgcontest.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.orhanobut.hawk.Hawk

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Hawk.contains("user")) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}
