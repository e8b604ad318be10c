/*
 * Boots the app outside the tests. Content providers start first, then SplashActivity, whose
 * started intent names the screen to build next. That screen is left to settle before its visible
 * texts are printed depth first and its whole window is drawn into a PNG.
 */
package mobile.codechefamit.pubgcontest

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import mobile.codechefamit.pubgcontest.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, the Android host on this machine: launches SplashActivity as
 * Android would, follows the screen it opens, prints that screen's activity and texts and saves a
 * PNG of it as target/screen.png. Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // Providers are created before any activity, as on a device.
        val app = startProviders()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The routing result is the intent SplashActivity started. If it started none, reading the
        // component throws.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        // The screen is built with that same intent, so its extras reach it.
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Runs work posted to the main thread, such as database callbacks, before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        println("Screen: ${screen.name}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        // Uses the size laid out by setup(); a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the file throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) {
            // An empty field prints its hint instead.
            val text = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!text.isNullOrEmpty()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/**
 * Android creates the manifest's content providers when the app starts; Robolectric leaves that to
 * its host, so the start and the tests do it here.
 */
fun startProviders(): android.app.Application {
    val app = RuntimeEnvironment.getApplication()
    val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    app.packageManager.getPackageInfo(app.packageName, flags).providers.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    return app
}
