/*
 * Sends one GDPR statistics event to the GDPR host as a POST request on a background thread. It
 * then reports success or failure to a callback on the UI thread. The event supplies the query
 * parameters, form parameters and headers, and the callback is the only way the result comes back.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.DefaultSslSocketFactory;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

final class EventSender {

    private static final String TAG = "MRGSGDPR.EventSender";

    EventSender() {
    }

    /**
     * The callback gets true only when the device reports some reachability and the server answers
     * with HTTP 200. No network, any other status, or a thrown error gives false.
     */
    void sendEvent(final Event event, final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            boolean isSucceeded = false;
            final int reachability = MRGSDevice.getInstance().getReachability();
            // With reachability of 0 or below, no request is made and the callback still receives
            // false.
            if (reachability > 0) {
                try {
                    final MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
                    final String getParams = MRGS.formatForHTTP(event.getGetParams(), null);
                    final String url = impl.getHost().getGDPR() + "?" + getParams;
                    final MRGSRestClient client = new MRGSRestClient(url, DefaultSslSocketFactory.provide(), HostProvider.getInstance());

                    // Keys and values are cast to String; a non-String entry throws, and the catch
                    // below turns that into a failed send.
                    for (Map.Entry<Object, Object> param : event.getPostParams().entrySet()) {
                        client.AddParam((String) param.getKey(), (String) param.getValue());
                    }

                    for (Map.Entry<Object, Object> header : event.getHeaderParams().entrySet()) {
                        client.AddHeader((String) header.getKey(), (String) header.getValue());
                    }

                    client.Execute(MRGSRestClient.RequestMethod.POST);

                    if (client.getResponseCode() == 200) {
                        isSucceeded = true;
                    }
                } catch (final Throwable e) {
                    Log.e(TAG, "Could not send event, cause: " + e);
                }
            }
            // Reached both when the request was skipped and after it was attempted, so the caller
            // hears back either way.
            onServerResponse(isSucceeded, callback);
        });
    }

    private void onServerResponse(final boolean isSucceeded, final Consumer<Boolean> callback) {
        MRGSThreadUtil.runOnUiThread(() -> {
            // A null callback is allowed; the result is then dropped.
            if (callback != null) {
                callback.accept(isSucceeded);
            }
        });
    }
}
