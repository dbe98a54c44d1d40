/*
 * Holds one lazily created RestClient shared across the SDK. It uses 30-second connect and read
 * timeouts, the platform's default socket factory, and a single host-swapping interceptor over
 * HostProvider's shared instance. requestAsync runs a request on a background thread and reports
 * the outcome through a callback.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;
import games.my.mrgs.internal.api.DefaultSslSocketFactory;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's HTTP client: requests follow HostProvider's current host, and a DNS failure moves it
 * to the next host.
 */
public final class TransferManager {

    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Volatile so the double-checked locking below publishes a fully built client to other
     * threads.
     */
    private static volatile RestClient client;

    private TransferManager() {
    }

    @NonNull
    public static RestClient getClient() {
        // The first caller builds the client under the class lock; later calls return it without
        // locking.
        if (client == null) {
            synchronized (TransferManager.class) {
                if (client == null) {
                    Interceptor hostSwap = new HostSwapInterceptor(HostProvider.getInstance());
                    client = new RestClient(DefaultSslSocketFactory.provide(), TIMEOUT_MILLIS, TIMEOUT_MILLIS,
                            Collections.singletonList(hostSwap));
                }
            }
        }
        return client;
    }

    /**
     * Runs the request in the background; the callback is called there too.
     */
    public static void requestAsync(@NonNull final HttpRequest request, @NonNull final Callback callback) {
        // Only an IOException reaches onFailure. Any status code, 4xx and 5xx included, arrives
        // through onResponse.
        MRGSThreadUtil.invokeInBackground(() -> {
            final Call call = getClient().newCall(request);
            final HttpResponse response;
            try {
                response = call.execute();
            } catch (IOException e) {
                callback.onFailure(call, e);
                return;
            }
            callback.onResponse(call, response);
        });
    }
}
