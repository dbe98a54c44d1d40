/*
 * Collects request maps in a static buffer and sends them one at a time on a single daemon thread,
 * through TransferManager's shared client. addToSendingBuffer either queues an immediate flush or
 * schedules one flush 10 s after the first unsent request. sendBuffer takes a snapshot of the
 * buffer under its lock and clears it, then sends outside the lock so callers never wait on the
 * network. send turns the map's GET and POST parts into an HttpRequest and reports the outcome to
 * the delegate that MRGServiceImpl holds for the request's GET.action.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends request maps to the server's transfer endpoint: GET goes in the query (after the app id),
 * POST as a JSON body. A request flagged SENDING_PARAMS.SEND_NOW goes at once, taking any waiting
 * ones with it; others wait in the buffer for the next send, at most BUFFER_DELAY_SECONDS. Each
 * reply goes to the delegate registered for the request's GET.action, on the sending thread.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {

        /**
         * @param request a map holding the failed request under "params"
         * @param params  the failed request itself
         */
        void uploadFailed(MRGSMap request, String errorText, MRGSMap params);

        void uploadFinished(String data, MRGSMap request);
    }

    private static final long BUFFER_DELAY_SECONDS = 10;

    /**
     * The buffer also serves as the lock guarding sendScheduled.
     */
    private static final List<MRGSMap> buffer = new ArrayList<>();
    /**
     * True while a delayed flush is pending, so a burst of requests schedules one flush rather
     * than one flush each.
     */
    private static boolean sendScheduled = false;
    /**
     * With one thread, flushes never overlap and requests leave in the order they were buffered.
     * Marking the thread as a daemon keeps it from holding the process open.
     */
    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(@Nullable MRGSRequest request) {
        if (request != null) {
            addToSendingBuffer(request.build());
        }
    }

    public static void addToSendingBuffer(@Nullable MRGSMap request) {
        if (request == null) {
            return;
        }
        // A missing or false flag means the request waits for the delayed flush.
        Boolean sendNow = request.getFromPath("SENDING_PARAMS", "SEND_NOW");
        synchronized (buffer) {
            buffer.add(request);
            if (sendNow != null && sendNow) {
                // A pending delayed flush stays queued. When it runs it sends whatever arrived in
                // the meantime, which may be an empty list.
                sender.execute(MRGSTransferManager::sendBuffer);
            } else if (!sendScheduled) {
                sendScheduled = true;
                sender.schedule(MRGSTransferManager::sendBuffer, BUFFER_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private static void sendBuffer() {
        List<MRGSMap> requests;
        synchronized (buffer) {
            // Copying and clearing under the lock means a request added during sending lands in
            // the next flush, rather than being lost or sent twice.
            requests = new ArrayList<>(buffer);
            buffer.clear();
            // Reset here so the next buffered request schedules a fresh delayed flush.
            sendScheduled = false;
        }
        // Each request is its own HTTP call. Because send catches every exception, one failure
        // does not stop the rest.
        for (MRGSMap request : requests) {
            send(request);
        }
    }

    private static void send(@NonNull MRGSMap request) {
        // action may be null. The request is still sent and a failure is still logged, but no
        // delegate is told.
        String action = request.getFromPath("GET", "action");
        String errorText;
        try {
            HttpResponse response = TransferManager.getClient().newCall(toHttpRequest(request)).execute();
            // Success means a 2xx status. The delegate gets the raw body, which may be null.
            if (response.isSuccessful()) {
                MRGSTransferManagerDelegate delegate = delegateFor(action);
                if (delegate != null) {
                    delegate.uploadFinished(response.body(), request);
                }
                return;
            }
            String body = response.body();
            // For example "[500] Internal Server Error" when the body is empty, otherwise "[500] "
            // followed by the body.
            errorText = "[" + response.code() + "] " + (body == null || body.isEmpty() ? response.message() : body);
        } catch (Exception e) {
            errorText = e.toString();
        }
        MRGSLog.error("MRGSTransferManager: " + action + " failed: " + errorText);
        MRGSTransferManagerDelegate delegate = delegateFor(action);
        if (delegate != null) {
            // The first argument wraps the request under "params"; the third passes the same map
            // directly.
            delegate.uploadFailed(new MRGSMap("params", request), errorText, request);
        }
    }

    @NonNull
    private static HttpRequest toHttpRequest(@NonNull MRGSMap request) {
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        // The base URL comes from the host for this app id. Each GET pair is appended to it with a
        // leading '&'.
        StringBuilder url = new StringBuilder(service.getHost().transferManager(MRGSApplication.getInstance().getAppId()));
        Object get = request.get("GET");
        // A GET entry that is not a Map is ignored. Keys and values are stringified, so a null
        // value is sent as "null".
        if (get instanceof Map) {
            for (Map.Entry<?, ?> param : ((Map<?, ?>) get).entrySet()) {
                url.append('&').append(MRGSHost.encode(String.valueOf(param.getKey())))
                        .append('=').append(MRGSHost.encode(String.valueOf(param.getValue())));
            }
        }
        HttpRequest.Builder builder = new HttpRequest.Builder().url(url.toString());
        Object post = request.get("POST");
        // Only an MRGSMap under POST becomes a JSON body. Anything else leaves the request a GET.
        if (post instanceof MRGSMap) {
            builder.post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, MRGSJson.stringWithMap((MRGSMap) post)));
        }
        return builder.build();
    }

    @Nullable
    private static MRGSTransferManagerDelegate delegateFor(@Nullable String action) {
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        // Returning null for a null action avoids the lookup, because ConcurrentHashMap.get throws
        // on a null key.
        return action == null ? null : service.getTransferManagerDelegate(action);
    }
}
