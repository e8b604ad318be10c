/*
 * Sets up app-wide state when the process starts: it keeps the running Application in `instance`
 * and initialises Hawk storage. The companion functions go through that instance, so every screen
 * shares one Loading dialog, and logout wipes everything Hawk holds before opening the login
 * screen.
 */
package mobile.codechefamit.pubgcontest

import android.app.Application
import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.orhanobut.hawk.Hawk

import mobile.codechefamit.pubgcontest.activity.LoginActivity
import mobile.codechefamit.pubgcontest.utils.Loading

class PUBGContest : Application() {
    private var loadDialog = Loading()

    override fun onCreate() {
        super.onCreate()
        instance = this
        Hawk.init(this).build()
    }

    companion object {
        /**
         * Set only in onCreate, so any companion function called before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PUBGContest

        fun showLoader(activity: AppCompatActivity) {
            instance.loadDialog.show(activity)
        }

        fun hideLoader(activity: AppCompatActivity) {
            instance.loadDialog.hide(activity)
        }

        fun logout() {
            Hawk.deleteAll()
            instance.apply {
                // Started from the application context, so the activity needs its own task; the
                // signed-in screens in it are cleared
                startActivity(Intent(instance, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
}
