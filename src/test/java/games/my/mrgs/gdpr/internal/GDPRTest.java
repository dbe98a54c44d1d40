/*
 * Drives the GDPR agreement flow under Robolectric. After the service starts with app id 777, the
 * host app's first activity must start GdprActivity, whose WebView page offers the agreement. An
 * answer must then be stored in user defaults and posted to StandInServer's /gdpr/event path with
 * the app id in the query and both choices in the form. Before each test, setUp clears the GDPR
 * instance's pending flag, restarts the service and clears the server's recorded requests. The
 * helpers are used in one order: appStart, then open on its intent, then webView on the opened
 * screen.
 */
package games.my.mrgs.gdpr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ui.GdprActivity;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GDPRTest {

    @Before
    public void setUp() throws Exception {
        ((GDPR) MRGSGDPR.getInstance()).pending = false;
        startService();
        // clear() is called after the service starts, so the events read later by
        // assertStoredAndSent belong to this test.
        StandInServer.start().clear();
    }

    private static void startService() throws Exception {
        TestSupport.resetService();
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("777", "s", MRGSPlatform.ANDROID));
    }

    /** The host app's first activity starts; returns what it was asked to start. */
    private static Intent appStart() {
        // getNextStartedActivity gives null when nothing was started, which the tests use to show
        // that the agreement was not asked for.
        return shadowOf(Robolectric.buildActivity(Activity.class).setup().get()).getNextStartedActivity();
    }

    private static GdprActivity open(Intent intent) {
        assertEquals(GdprActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GdprActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the screen's layout having a ViewGroup as the content view's first child and
        // the WebView as that group's first child. Changing GdprActivity's layout breaks this
        // cast.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The answer is stored and the stand-in server receives it as an event. */
    private static void assertStoredAndSent(String accepted, String advertising) throws Exception {
        // Idling the main looper runs work posted there before the stored answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(accepted, MRGS.getUserDefaults(GDPR.KEY_ACCEPTED, ""));
        assertEquals(advertising, MRGS.getUserDefaults(GDPR.KEY_ADVERTISING, ""));
        StandInServer server = StandInServer.start();
        // The event can arrive after the answer is stored, so this polls up to 500 times at 20 ms,
        // about 10 seconds. If nothing came, get(0) then fails the test.
        for (int i = 0; i < 500 && server.received("/gdpr/event").isEmpty(); i++) {
            Thread.sleep(20);
        }
        StandInServer.Request event = server.received("/gdpr/event").get(0);
        assertEquals("777", event.query.get("appId"));
        assertEquals(accepted, event.form().get("accepted"));
        assertEquals(advertising, event.form().get("advertising"));
    }

    @Test
    public void agreementShownAtFirstStartUntilAnswered() throws Exception {
        GdprActivity screen = open(appStart());
        // Robolectric records the HTML passed to loadDataWithBaseURL. The page must name the
        // project id and the JavaScript callback the page calls back through.
        String page = shadowOf(webView(screen)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("project 777") && page.contains("mrgsGdpr.onAgreementAccepted"));

        // Accepting both the agreement and advertising is stored and sent as "1" and "1".
        screen.onAgreementAccepted(true, true);
        assertStoredAndSent("1", "1");
        assertTrue(screen.isFinishing());

        // Once an answer is stored, a fresh service start must not ask again, so the next app
        // start launches nothing.
        startService();
        assertNull(appStart());
    }

    @Test
    public void backDeclinesAndOnlyTheFirstAnswerCounts() throws Exception {
        GdprActivity screen = open(appStart());
        // Back declines both choices. The accept that follows is ignored, so "0" and "0" are
        // stored and sent.
        screen.onBackPressed();
        screen.onAgreementAccepted(true, true);
        assertStoredAndSent("0", "0");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreementWaitsForAnActivityThatIsNotFinishing() {
        // The splash activity is finishing before it starts, so it launches nothing. The next
        // activity, which is not finishing, gets the agreement.
        ActivityController<Activity> splash = Robolectric.buildActivity(Activity.class).create();
        splash.get().finish();
        splash.start();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        open(appStart());
    }

    @Test
    public void externalLinkOpensWebViewActivity() {
        GdprActivity screen = open(appStart());
        WebView webView = webView(screen);
        // A true result means the client handled the link itself, here by starting
        // MRGSWebViewActivity with the link in its url extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/privacy"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.com/privacy", next.getStringExtra("url"));
    }
}
