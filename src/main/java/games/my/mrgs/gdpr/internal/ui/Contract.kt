/*
 * Splits the agreement screen into a View, which GdprActivity implements, and a Presenter that
 * receives the screen's events. The presenter drives the screen back through View to show the
 * page, hide the loader and close.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context

/**
 * The agreement screen and its presenter.
 */
interface Contract {

    interface View {
        fun onShowContent(html: String, mimeType: String, encoding: String)

        fun hideLoader()

        fun closeDialog()

        fun getActivity(): Activity?
    }

    interface Presenter {
        val backgroundColor: Int

        fun loadContent(context: Context)

        fun onBackPressed()

        fun onPageFinished()

        fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)

        /**
         * The result is returned straight from shouldOverrideUrlLoading, where true stops the
         * WebView from loading the link itself.
         */
        fun onOpenExternalLink(link: String): Boolean

        fun onDetach()
    }
}
