/*
 * Fetches geo-IP information and shares it. The first successful result is cached, and callers who
 * arrive while a request is in flight join a waiting list instead of starting another. A
 * background task does the HTTP GET with retries, stores the result, takes and clears the waiting
 * list under its lock, and delivers the result or the error to each waiting callback on the UI
 * thread. A failed fetch leaves nothing cached, so a later call starts a new request.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.DefaultSslSocketFactory;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class GeoIpInfoFetcher {

    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();
    private static final String TAG = "GeoIpInfoFetcher";

    private static final int MAX_TRIES = 3;
    /**
     * The retry wait grows with the attempt number: attempt n sleeps n times 3000 ms.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    private static final int ERROR_NO_INTERNET_CONNECTION = -109;
    private static final int ERROR_UNKNOWN = -111;

    /**
     * Written by the background task and read without the lock in fetchGeoIpInfo.
     */
    private volatile GeoIpInfo geoIpInfo = null;
    /**
     * Callbacks waiting for the running request. Guarded by synchronizing on the list itself,
     * which also covers the changes to isRunning.
     */
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks = new ArrayList<>();

    private volatile boolean isRunning = false;

    private GeoIpInfoFetcher() {}

    @NonNull
    public static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    public void fetchGeoIpInfo(@NonNull final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        final GeoIpInfo ipInfo = geoIpInfo;
        // With a cached result, the caller is answered on the UI thread right away, without a
        // network request.
        if (ipInfo != null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(ipInfo, null));
            return;
        }

        synchronized (callbacks) {
            callbacks.add(callback);
            // Only the caller that finds no request running starts one; fetchCountryInternal
            // clears the flag under the same lock.
            if (!isRunning) {
                isRunning = true;
                fetchCountryInternal();
            }
        }
    }

    private void fetchCountryInternal() {
        MRGSThreadUtil.invokeInBackground(() -> {
            final Pair<GeoIpInfo, MRGSError> result = fetchGeoIpInfo(RETRY_DELAY, 0);
            // A failed fetch stores null here, which makes the next fetchGeoIpInfo call start
            // over.
            geoIpInfo = result.first;
            final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> subscriptions;
            synchronized (callbacks) {
                // Snapshot and clear under the lock, so a callback added after this point starts a
                // fresh request instead of waiting on this finished one.
                subscriptions = new ArrayList<>(callbacks);
                callbacks.clear();
                isRunning = false;
            }
            // Callbacks receive the result of copy() rather than the cached object itself.
            notifyCallbacks((geoIpInfo != null)? geoIpInfo.copy() : null, result.second, subscriptions);
        });
    }

    // callable in background thread only
    @WorkerThread
    private Pair<GeoIpInfo, MRGSError> fetchGeoIpInfo(final long delay, final int attempt) {
        // Checked on every attempt, so losing the network between retries ends with the
        // no-connection error instead of further tries.
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(ERROR_NO_INTERNET_CONNECTION, "No internet connection."));
        }

        try {
            // Attempt 0 runs at once; the retries wait 3 s, 6 s and 9 s.
            Thread.sleep(attempt * delay);
            final MRGServiceImpl service = (MRGServiceImpl)MRGService.getInstance();
            final MRGSRestClient client = new MRGSRestClient(
                    service.getHost().getGEO(),
                    DefaultSslSocketFactory.provide(),
                    HostProvider.getInstance());
            client.setConnectionTimeout((int)TimeUnit.SECONDS.toMillis(5));
            client.setSocketTimeout((int)TimeUnit.SECONDS.toMillis(5));
            client.Execute(MRGSRestClient.RequestMethod.GET);
            // A non-200 status is turned into an exception, so it takes the same retry path as
            // network errors.
            if (client.getResponseCode() != 200) {
                throw new IOException("status code: " + client.getResponseCode() + " reason phrase: " + client.getErrorMessage());
            }

            final String json = client.getResponse();
            // An empty body is returned as an error right away, without retrying.
            if (MRGSStringUtils.isEmpty(json)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<>(null, new MRGSError(ERROR_UNKNOWN, "Response is empty."));
            } else {
                MRGSLog.d(TAG + " fetching GeoIpInfo result: " + json);
                return new Pair<>(new GeoIpInfo(json), null);
            }
        } catch (final Throwable e) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + e.getMessage(), e);
            // Retries while attempt is 0, 1 or 2, allowing at most four requests; after the fourth
            // failure, its message is returned as the error.
            if (attempt < MAX_TRIES) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIpInfo(delay, attempt + 1);
            } else {
                return new Pair<>(null, new MRGSError(ERROR_UNKNOWN, e.getMessage()));
            }
        }
    }

    private void notifyCallbacks(
            @Nullable final MRGSGeoIpInfo geoIpInfo,
            @Nullable final MRGSError error,
            @NonNull final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> list) {
        MRGSThreadUtil.runOnUiThread(() -> {
            for (BiConsumer<MRGSGeoIpInfo, MRGSError> callback : list) {
                callback.accept(geoIpInfo, error);
            }
        });
    }
}
