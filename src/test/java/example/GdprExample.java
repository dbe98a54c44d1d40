package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.gdpr.internal.ui.GdprActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The example's GDPR part, under Robolectric: the host app's first activity starts, the agreement
 * screen comes up, the user taps "Accept without personalised advertising", and the answer reaches
 * the stand-in server. It needs an app whose first activity hasn't started yet.
 */
public final class GdprExample {

    private GdprExample() {
    }

    public static void run() throws Exception {
        StandInServer server = TestSupport.pointAtStandIn();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        MRGService.service(host.get(), MRGServiceParams.init("123", "app-secret", MRGSPlatform.ANDROID));
        host.start().resume();

        Intent shown = shadowOf(host.get()).getNextStartedActivity();
        System.out.println("agreement shown at app start: " + (shown != null));
        if (shown == null) {
            return;
        }
        GdprActivity screen = Robolectric.buildActivity(GdprActivity.class, shown).setup().get();
        screen.onAgreementAccepted(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("agreement screen closed: " + screen.isFinishing());

        for (int i = 0; i < 500 && server.received("/gdpr/event").isEmpty(); i++) {
            Thread.sleep(20);
        }
        for (StandInServer.Request event : server.received("/gdpr/event")) {
            System.out.println("server received GDPR event: " + event.query + " " + event.form());
        }
    }
}
