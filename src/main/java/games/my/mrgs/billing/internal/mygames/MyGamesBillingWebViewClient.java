/*
 * Watches the billing page's navigation inside a WebView and hands certain URLs back to the
 * hosting screen instead of loading them. Links to the portal's 400 error page end the flow with
 * invalid parameters, links containing the given QR host go to an external browser, and every
 * other URL loads in place. SSL errors are only logged before the default handling runs.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

@SuppressWarnings("WeakerAccess")
final class MyGamesBillingWebViewClient extends WebViewClient {

    /**
     * The screen that hosts the page; it handles the error page and external payment links.
     */
    private final MyGamesBillingHost host;

    MyGamesBillingWebViewClient(@NonNull MyGamesBillingHost host) {
        this.host = host;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());

        // The default handling cancels the load, so the page stops at any certificate error.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, @Nullable final String url) {
        if (url != null && (url.startsWith("https://portal.example/pub/400.html")
                || url.startsWith("https://portal-dev.example/pub/400.html"))) {
            host.finishWithInvalidParams();
            return true;
        } else if (url != null && url.contains("qr.nspk.ru")) {
            host.openBrowser(url);
            return true;
        }
        return false;
    }

    interface MyGamesBillingHost {
        void finishWithInvalidParams();

        void openBrowser(String url);
    }
}
