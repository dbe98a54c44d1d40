/*
 * Shows one web page in a full-screen activity with an optional title, a loading spinner and
 * toolbar back navigation. Callers open it through start, which packs the title and URL into
 * intent extras. onCreate reads them, builds a frame holding the WebView with the spinner above
 * it, and begins loading. The spinner is shown before the first load and hidden shortly after a
 * page finishes. Back presses step through the page history before closing the activity.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

public class MRGSWebViewActivity extends AppCompatActivity {
    private static final String TAG = "MRGSWebViewActivity";
    /**
     * Intent extra keys shared by start and onCreate.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private WebView webView;
    private ProgressBar loaderView;

    /**
     * A null title leaves the default activity title, and a null or empty URL makes the activity
     * close at once.
     */
    public static void start(final Context context, final String title, final String url) {
        final Intent starter = new Intent(context, MRGSWebViewActivity.class);
        starter.putExtra(EXTRA_TITLE, title);
        starter.putExtra(EXTRA_URL, url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Without a title extra, the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }

        final String url = intent.getStringExtra(EXTRA_URL);
        // With no page to show, the activity closes before it builds any views.
        if (MRGSStringUtils.isEmpty(url)) {
            Log.d(TAG, "url cannot be null or empty");
            finish();
            return;
        }

        final FrameLayout rootView = new FrameLayout(this);

        final FrameLayout.LayoutParams rootViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(rootViewLayoutParams);

        // Order matters: FrameLayout draws later children on top, so the progress bar added second
        // appears over the web content.
        addWebView(rootView);
        addProgressBar(rootView);

        setContentView(rootView);

        displayToolbarBackButton();

        showLoader();
        // showLoader runs only here, so the spinner covers just the first load; later navigation
        // inside the page does not show it again.
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void addWebView(ViewGroup rootView) {
        webView = new WebView(rootView.getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebClient());
        // JavaScript and DOM storage let script-driven pages and web storage work, and the minimum
        // font sizes of 1 stop the WebView from enlarging small text.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        final FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewLayoutParams);

        rootView.addView(webView);
    }

    private void addProgressBar(ViewGroup rootView) {
        loaderView = new ProgressBar(rootView.getContext());

        final FrameLayout.LayoutParams loadViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered at its own size over the full-screen WebView.
        loadViewLayoutParams.gravity = Gravity.CENTER;
        loaderView.setLayoutParams(loadViewLayoutParams);

        rootView.addView(loaderView);
    }

    private void displayToolbarBackButton() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Makes the toolbar up arrow behave exactly like the system back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages visited inside the WebView first; only when no history is left
        // does the activity handle back and close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        // INVISIBLE hides the bar but keeps its layout slot.
        if (loaderView.getVisibility() == View.VISIBLE) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    private class WebClient extends WebViewClient {

        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner 250 ms after the page reports finished rather than at once.
            // onPageFinished can fire for each load, and hideLoader does nothing once the bar is
            // hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                }
            }, 250);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            MRGSLog.error("MRGSGDPRWebViewClient#onReceivedSslError: " + error.toString());
            // Cancels the request on a certificate error, so that page is not loaded.
            handler.cancel();
        }
    }
}
