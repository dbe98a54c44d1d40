/*
 * Decides when the agreement screen opens and stores the user's answer. onAppStart checks the
 * saved acceptance key and, while it is empty, marks the agreement pending and tries to show it.
 * onStart retries on later activity starts for as long as pending stays set. show opens
 * GdprActivity with a ResultReceiver on the main looper. onAgreementResult saves both flags as "1"
 * or "0" and sends them through GdprStatistics.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.statistics.GdprStatistics;
import games.my.mrgs.gdpr.internal.ui.GdprActivity;
import games.my.mrgs.internal.api.HostProvider;

/**
 * Shows the agreement at app start while the user hasn't answered it, keeps the answer across
 * launches and sends it as a statistics event.
 */
public final class GDPR extends MRGSGDPR {

    static final String AGREEMENT_FILE = "gdpr/agreement.html";
    static final String KEY_ACCEPTED = "MRGSGDPR.agreementAccepted";
    static final String KEY_ADVERTISING = "MRGSGDPR.advertisingAccepted";

    /** The agreement is to be shown on the next activity that starts. */
    volatile boolean pending;

    public GDPR() {
    }

    void onAppStart(Activity activity) {
        // The key stays empty only until an answer is saved; a refusal saves "0", which also stops
        // the screen from opening on later launches.
        if (MRGS.getUserDefaults(KEY_ACCEPTED, "").isEmpty()) {
            pending = true;
            show(activity);
        }
    }

    void onStart(Activity activity) {
        if (pending) {
            show(activity);
        }
    }

    private void show(Activity activity) {
        // A finishing activity cannot host the screen; pending is left true, so the next onStart
        // tries again.
        if (activity.isFinishing()) {
            return;
        }
        // pending is cleared before the screen starts, so another onStart during the launch does
        // not open a second screen.
        pending = false;
        final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only RESULT_OK counts as acceptance, and a missing result bundle counts as
                // advertising declined.
                onAgreementResult(resultCode == Activity.RESULT_OK,
                        resultData != null && resultData.getBoolean("ADVERTISING_ACCEPT_RESULT"));
            }
        };
        GdprActivity.start(activity, showOptions(activity), receiver);
    }

    private ShowOptions showOptions(Context context) {
        return new ShowOptions(AGREEMENT_FILE, Color.WHITE,
                MRGSApplication.getInstance().getAppId(),
                String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())),
                HostProvider.getInstance().getCurrentHost(),
                MRGSDevice.getInstance().getLanguage(),
                false);
    }

    private void onAgreementResult(boolean accepted, boolean withAdvertising) {
        MRGSLog.d("MRGSGDPR agreement answered: accepted " + accepted + ", advertising " + withAdvertising);
        MRGS.setUserDefaults(KEY_ACCEPTED, accepted ? "1" : "0");
        MRGS.setUserDefaults(KEY_ADVERTISING, withAdvertising ? "1" : "0");
        GdprStatistics.sendAgreementResult(accepted, withAdvertising);
    }
}
