/*
 * Loads an HTML consent page from the app's assets, fills it in with HtmlPageBuilder using the
 * project, publisher, host and localization from ShowOptions, and passes the finished markup to
 * the view. A load failure, a back press and an explicit answer all end in onAgreementAccepted.
 * That method sends a result code and an advertising flag through the ResultReceiver once, then
 * closes the dialog. Depending on the options and on whether any app can handle the link, external
 * links open either in MRGSWebViewActivity or in a browser. After onDetach clears the view, later
 * callbacks skip all UI calls.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log

import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver
) : Contract.Presenter {
    /**
     * This flag is set by the first onAgreementAccepted call. A later call, such as a back press
     * after a load failure, finds it already true and sends nothing.
     */
    private val isDialogDismissed = AtomicBoolean(false)
    /**
     * The handler is bound to the main looper, so posted results run on the UI thread whichever
     * thread called in.
     */
    private val handler = Handler(Looper.getMainLooper())

    override val backgroundColor: Int
        get() = showOptions.backgroundColor

    override fun loadContent(context: Context) {
        try {
            val stream = context.assets.open(showOptions.fileName)
            val html = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
            // An empty asset counts as a failure, so the catch below turns it into a declined
            // result.
            if (html.isEmpty()) {
                throw IllegalStateException("html is empty")
            }
            val builder = HtmlPageBuilder(
                showOptions.projectId,
                showOptions.publisher,
                html,
                showOptions.host,
                showOptions.localization)
            val preparedHtml = builder.buildHtml()
            view?.onShowContent(preparedHtml, "text/html", ENCODING)
        } catch (error: Exception) {
            Log.e(
                "MRGSGDPR",
                "Couldn't read html file from assets: ${showOptions.fileName}",
                error
            )
            // Any read or build error is reported as a decline with advertising off, so the caller
            // still gets exactly one result and the dialog closes.
            onAgreementAccepted(isAccepted = false, withAdvertising = false)
        }
    }

    override fun onBackPressed() {
        onAgreementAccepted(isAccepted = false, withAdvertising = false)
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }

    override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
        // only the first result is delivered
        if (isDialogDismissed.compareAndSet(false, true)) {
            // result is sent and the dialog closed on the main thread
            handler.post {
                val resultCode = if (isAccepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val bundle = Bundle().apply {
                    // The caller reads the advertising choice under this key, while the result
                    // code alone says accept or decline.
                    putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising)
                }
                resultReceiver.send(resultCode, bundle)
                // After onDetach the view is null, so only the result is sent and no dialog is
                // closed.
                view?.closeDialog()
            }
        }
    }

    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        view?.let { view ->
            val webActivity = view.getActivity() ?: return true
            if (showOptions.isExternalLinksInWebViewAllowed) {
                MRGSWebViewActivity.start(webActivity, GDPR_WEB_VIEW_TITLE, link)
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                // When no installed app resolves ACTION_VIEW for the link, it falls back to the
                // in-app web view.
                if (browserIntent.resolveActivity(webActivity.packageManager) == null) {
                    MRGSWebViewActivity.start(webActivity, GDPR_WEB_VIEW_TITLE, link)
                } else {
                    webActivity.startActivity(browserIntent)
                }
            }
        }
        // This returns true in every branch, including a null view, so the web view never loads
        // the link itself.
        return true
    }

    override fun onDetach() {
        view = null
    }

    companion object {
        private const val GDPR_WEB_VIEW_TITLE = "GDPR"
        private const val ENCODING = "utf-8"
    }
}
