package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.models.AppModel

/**
 * Shows the newsletter post page: the push's news_post_url when it comes with the intent, else the
 * post_url that MyFirebaseMessagingService stored for the last push.
 */
class NewsletterViewActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newsletter_view)

        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.act_newsletter_title)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { v ->
            startAnimation(v)
            onBackPressed()
        }

        var postUrl = intent?.extras?.getString("news_post_url")
        if (postUrl.isNullOrEmpty()) {
            postUrl = App.application.memory.getString("post_url")
        }

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links of the post open in this view, not in a browser.
        webView.webViewClient = WebViewClient()
        if (!postUrl.isNullOrEmpty()) {
            webView.loadUrl(postUrl)
        }
    }

    override fun onBackPressed() {
        if (intent.getStringExtra("isFromSplash") == "1") {
            // The splash sent the user here instead of to the PIN screen, so back goes on to it.
            val intent = Intent(this, PinActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(AppModel.APP_PACKAGE_NAME, App.application.packageName)
            if (App.app.memory.getString(PinActivity.PIN_MEMORY_KEY).length == 0) {
                intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
            } else {
                intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN)
            }
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
