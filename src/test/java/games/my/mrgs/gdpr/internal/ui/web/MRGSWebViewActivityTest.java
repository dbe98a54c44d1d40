/*
 * Checks MRGSWebViewActivity in three cases. An intent from start carries a title and url, and
 * once set up the activity loads that url in a WebView under an action bar with that title. A
 * certificate error reported while the device claims API level N must cancel the load rather than
 * proceed. An intent with no url makes the activity finish during create.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MRGSWebViewActivityTest {

    @Test
    public void loadsTheUrlUnderItsTitle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSWebViewActivity.start(host, "GDPR", "https://example.com/terms");
        Intent intent = shadowOf(host).getNextStartedActivity();
        MRGSWebViewActivity activity = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        // The WebView is the first child of the content view's first child, so these lookups
        // depend on that layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/terms", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        assertEquals("GDPR", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void certificateErrorCancelsTheLoadOnOldDevices() {
        // The intent is built directly with only the url extra, showing that no title is needed
        // for the page to stay open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRGSWebViewActivity.class).putExtra("url", "https://example.com/terms");
        MRGSWebViewActivity activity = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The handler records each call, so the test can tell cancel from proceed and from no call
        // at all.
        List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { calls.add("proceed"); }
            @Override public void cancel() { calls.add("cancel"); }
        };
        // SDK_INT is a static field shared by the rest of the run. It is saved here, set to N (24)
        // for the call, and restored in finally even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            // A certificate made from plain strings goes with an SSL_UNTRUSTED error for the same
            // url the activity loaded.
            SslCertificate forged = new SslCertificate("example.com", "nobody", "", "");
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                    new SslError(SslError.SSL_UNTRUSTED, forged, "https://example.com/terms"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A singleton list equals a list holding exactly one "cancel", so a proceed, a second call
        // or no call fails.
        assertEquals(Collections.singletonList("cancel"), calls);
    }

    @Test
    public void finishesWithoutUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRGSWebViewActivity.class);
        // Only create() runs, and isFinishing must already be true after it when the intent has no
        // url extra.
        assertTrue(Robolectric.buildActivity(MRGSWebViewActivity.class, intent).create().get().isFinishing());
    }
}
