package games.my.mrgs.gdpr.internal.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSWebViewActivityTest {

    @Test
    public void loadsTheUrlUnderItsTitle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSWebViewActivity.start(host, "GDPR", "https://example.com/terms");
        Intent intent = shadowOf(host).getNextStartedActivity();
        MRGSWebViewActivity activity = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/terms", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        assertEquals("GDPR", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWithoutUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRGSWebViewActivity.class);
        assertTrue(Robolectric.buildActivity(MRGSWebViewActivity.class, intent).create().get().isFinishing());
    }
}
