package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of the purchase in progress: each step is logged and kept; a failure sends the kept
 * lines to the server with its error, a validated purchase clears them.
 */
public final class MRGSPayLog {

    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        String line = MRGS.timeUnix() + " " + tag + ": " + message + (product != null ? " [" + product.getSku() + "]" : "");
        MRGSLog.d("MRGSPayLog " + line);
        synchronized (INSTANCE.lines) {
            INSTANCE.lines.add(line);
        }
    }

    /**
     * Sends the kept lines and the error to the server, then starts a new log.
     */
    public void sendToServer(String errorText) {
        MRGSMap post = new MRGSMap();
        synchronized (lines) {
            post.put("log", new ArrayList<>(lines));
            lines.clear();
        }
        post.put("errorText", errorText);
        post.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        post.put("platform", "Android");

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "BankPayLog"));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("SECURE", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
