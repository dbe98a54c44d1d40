package example;

import com.braviria.Braviria;
import com.ironsource.adapters.custom.braviria.BraviriaCustomAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.impressionData.ImpressionData;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.BraviriaRoutes;
import standin.StandInServer;

/**
 * ironSource's part with the "Braviria" custom network: ironSource creates the adapter from its class
 * name, init takes the network's settings (the sdkKey) from the AdData that ironSource hands in and
 * starts the SDK, and each impression is forwarded to the ad server's events endpoint (here the
 * stand-in server). Call run() inside the Robolectric environment.
 */
public final class BraviriaExample {
    public static void run() throws Exception {
        StandInServer server = StandInServer.start();
        BraviriaRoutes.register(server);
        // The setting that points the SDK's events at this machine.
        Braviria.instance.getConfig().setApiHost(server.host());

        BraviriaCustomAdapter adapter = (BraviriaCustomAdapter) Class
                .forName("com.ironsource.adapters.custom.braviria.BraviriaCustomAdapter")
                .getDeclaredConstructor().newInstance();
        adapter.init(new AdData(null, Collections.singletonMap("sdkKey", "v01p01game12"), Collections.emptyMap()),
                RuntimeEnvironment.getApplication(), new NetworkInitializationListener() {
                    @Override
                    public void onInitSuccess() {
                        System.out.println("Braviria init: success, SDK " + adapter.getNetworkSDKVersion());
                    }

                    @Override
                    public void onInitFailed(int code, String message) {
                        System.out.println("Braviria init failed: " + code + " " + message);
                    }
                });

        adapter.onImpressionSuccess(new ImpressionData(new JSONObject()
                .put("revenue", 0.012).put("adNetwork", "unity").put("placement", "level_end")));
        List<StandInServer.Request> events = server.received(BraviriaRoutes.EVENTS);
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(100);
            events = server.received(BraviriaRoutes.EVENTS);
        }
        for (StandInServer.Request event : events) {
            System.out.println("stand-in received " + event.method + " " + event.path + " " + event.body);
        }
    }
}
