/*
 * Displays a single web page in a WebView under a title bar, both taken from the launching
 * intent's extra_url and extra_title extras, with a back button that closes the screen.
 */
package mobile.codechefamit.pubgcontest.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import mobile.codechefamit.pubgcontest.R
import mobile.codechefamit.pubgcontest.utils.LatoBoldTextView

class WebViewActivity : AppCompatActivity() {

    private var url: String = ""
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The caller must supply both extras; they are read before setViews so the title and URL
        // are in place when the views are filled.
        url = intent.getStringExtra("extra_url")
        title = intent.getStringExtra("extra_title")
        setViews()
    }

    private fun setViews() {
        //Set back button
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        //Set title
        findViewById<LatoBoldTextView>(R.id.tv_title).text = title

        //Load url in webview
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }
}
