/*
 * Sends the agreement answer as one event through a shared EventSender. The app id and the action
 * "agreement" go as GET parameters. The device id, both flags as "1" or "0", and the current Unix
 * time go as POST parameters, with an empty header map.
 */
package games.my.mrgs.gdpr.internal.statistics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gdpr.internal.statistics.events.Event;

/**
 * The GDPR module's statistics: the user's answer to the agreement, sent through EventSender.
 */
public final class GdprStatistics {

    private static final EventSender SENDER = new EventSender();

    private GdprStatistics() {
    }

    public static void sendAgreementResult(boolean accepted, boolean withAdvertising) {
        final MRGSMap getParams = new MRGSMap("appId", MRGSApplication.getInstance().getAppId())
                .addObject("action", "agreement");
        final MRGSMap postParams = new MRGSMap("deviceId", MRGSDevice.getInstance().openUDID())
                .addObject("accepted", accepted ? "1" : "0")
                .addObject("advertising", withAdvertising ? "1" : "0")
                .addObject("time", String.valueOf(MRGS.timeUnix()));
        // The outcome only reaches the log; nothing here retries a send that failed.
        SENDER.sendEvent(new Event(getParams, postParams, new MRGSMap()),
                sent -> MRGSLog.d("MRGSGDPR agreement event sent: " + sent));
    }
}
