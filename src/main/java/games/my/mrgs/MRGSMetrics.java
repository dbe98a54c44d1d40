/*
 * Batches metric records in a static queue and posts them as one JSON request to the metrics URL
 * for the app id. addMetric appends under the queue lock and, when no send is pending, schedules
 * send on a single daemon thread; send then takes the whole queue. While the service isn't
 * initialized, send leaves the queue as it is, and the next addMetric schedules another try.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counters the SDK reports to the server. Metrics wait in a queue and go out together, one request
 * SEND_DELAY_SECONDS after the first of them; the queue waits while the service isn't started.
 */
public final class MRGSMetrics {

    private static final long SEND_DELAY_SECONDS = 5;

    private static final MRGSList queue = new MRGSList();
    /**
     * Guarded by the queue lock. It is true while a send is waiting, so a burst of metrics
     * schedules only one send.
     */
    private static boolean sendScheduled = false;
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MRGSMetrics");
        // Daemon, so a pending send never keeps the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private MRGSMetrics() {
    }

    public static void addMetric(int group, int value, int state, int objectId) {
        MRGSMap metric = new MRGSMap("group", group)
                .addObject("value", value)
                .addObject("state", state)
                .addObject("objectId", objectId)
                .addObject("time", MRGS.timeUnix());
        synchronized (queue) {
            queue.add(metric);
            if (!sendScheduled) {
                sendScheduled = true;
                // For example, metrics added at 0s and 3s both go out in the send at 5s; a metric
                // at 6s schedules a new send for 11s.
                scheduler.schedule(MRGSMetrics::send, SEND_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private static void send() {
        final MRGSList metrics = new MRGSList();
        synchronized (queue) {
            // Cleared first, even on the early return, so a later addMetric can schedule again.
            sendScheduled = false;
            if (!MRGService.getInstance().isInitialized()) {
                return;
            }
            // Copied out under the lock so the network call runs without holding it; metrics sent
            // here are not put back if the request fails.
            metrics.addAll(queue);
            queue.clear();
        }
        String url = MRGServiceImpl.getInstance().getHost().metrics(MRGSApplication.getInstance().getAppId());
        String body = MRGSJson.stringWithMap(new MRGSMap("metrics", metrics));
        HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                .build();
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSMetrics: couldn't send " + metrics.size() + " metrics", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                if (!response.isSuccessful()) {
                    MRGSLog.error("MRGSMetrics: server refused " + metrics.size() + " metrics: " + response.code());
                }
            }
        });
    }
}
