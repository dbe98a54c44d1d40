/*
 * Hosts the agreement page. onCreate reads the ShowOptions and ResultReceiver that start put into
 * the intent and builds the presenter. It then lays out a full-screen WebView with a centred
 * ProgressBar above it and asks the presenter to load the content. The page calls in through the
 * mrgsGdpr JavaScript interface. Link clicks, page completion, back presses and destruction go to
 * the presenter, which answers through the View methods.
 */
package games.my.mrgs.gdpr.internal.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import games.my.mrgs.gdpr.internal.ShowOptions

/**
 * The agreement screen: a WebView showing the page GdprPresenter builds, with a loader until it has
 * loaded. The page's buttons answer through [onAgreementAccepted]; its links and back go to the
 * presenter.
 */
class GdprActivity : AppCompatActivity(), Contract.View {

    private var presenter: Contract.Presenter? = null
    private lateinit var webView: WebView
    private lateinit var loaderView: ProgressBar

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val options = intent.getSerializableExtra(EXTRA_OPTIONS) as? ShowOptions
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RECEIVER)
        // Without either extra the screen closes at once and no presenter is set, so the null-safe
        // presenter calls in the other methods do nothing.
        if (options == null || receiver == null) {
            finish()
            return
        }
        val presenter = GdprPresenter(this, options, receiver)
        this.presenter = presenter

        val rootView = FrameLayout(this)
        webView = WebView(this)
        webView.setBackgroundColor(presenter.backgroundColor)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebClient()
        // The activity itself is the page's bridge: script calls
        // mrgsGdpr.onAgreementAccepted(...), and only methods marked @JavascriptInterface are
        // reachable.
        webView.addJavascriptInterface(this, JS_INTERFACE)
        rootView.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The loader is added after the WebView, so it is drawn on top of it until hideLoader
        // removes it from the layout.
        loaderView = ProgressBar(this)
        rootView.addView(loaderView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(rootView)

        // Runs last because the presenter may call onShowContent or hideLoader, which need both
        // lateinit views to be assigned.
        presenter.loadContent(this)
    }

    /** Called by the page's buttons. */
    @JavascriptInterface
    fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
        // The WebView calls interface methods on its own thread, not the main thread, so the
        // presenter receives this call off the UI thread.
        presenter?.onAgreementAccepted(isAccepted, withAdvertising)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super.onBackPressed is not called, so back closes the screen only if the presenter calls
        // closeDialog.
        presenter?.onBackPressed()
    }

    override fun onDestroy() {
        // The presenter is detached before the activity finishes its own teardown.
        presenter?.onDetach()
        super.onDestroy()
    }

    override fun onShowContent(html: String, mimeType: String, encoding: String) {
        // With a null base URL the HTML is loaded as data rather than fetched from a page address.
        webView.loadDataWithBaseURL(null, html, mimeType, encoding, null)
    }

    override fun hideLoader() {
        loaderView.visibility = View.GONE
    }

    override fun closeDialog() {
        finish()
    }

    override fun getActivity(): Activity? = this

    private inner class WebClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            presenter?.onOpenExternalLink(url) ?: false

        override fun onPageFinished(view: WebView, url: String) {
            presenter?.onPageFinished()
        }
    }

    companion object {
        private const val EXTRA_OPTIONS = "options"
        private const val EXTRA_RECEIVER = "receiver"
        private const val JS_INTERFACE = "mrgsGdpr"

        @JvmStatic
        fun start(activity: Activity, options: ShowOptions, receiver: ResultReceiver) {
            // Both objects travel as intent extras: ShowOptions as Serializable and ResultReceiver
            // as Parcelable, which onCreate reads back under the same keys.
            activity.startActivity(Intent(activity, GdprActivity::class.java)
                .putExtra(EXTRA_OPTIONS, options)
                .putExtra(EXTRA_RECEIVER, receiver))
        }
    }
}
