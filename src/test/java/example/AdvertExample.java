package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import games.my.mrgs.R;
import games.my.mrgs.TestSupport;
import games.my.mrgs.advertising.internal.MRGSAdvertActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AdRoutes;
import standin.StandInServer;

/**
 * The example's ironSource part, under Robolectric: ironSource's settings for the custom network
 * "MRGS", the interstitial and adapter made from them by reflection as ironSource makes them, then
 * init, loadAd and showAd against the stand-in ad server, and the ad closed. Prints each listener call.
 */
public final class AdvertExample {

    private AdvertExample() {
    }

    public static void run() throws Exception {
        StandInServer server = TestSupport.pointAtStandIn();
        AdRoutes.install(server);

        NetworkSettings settings = new NetworkSettings("MRGS");
        // The application settings carry the package and adapter names that the reflective lookup
        // below reads back; the "mrgs" keys hold the network's own values for the app and for the
        // interstitial.
        settings.setApplicationSettings(new JSONObject().put("customNetwork", "MRGS")
                .put("customNetworkPackage", "com.ironsource.adapters.custom.mrgs")
                .put("customNetworkAdapterName", "MRGSCustomAdapter").put("mrgs", "123:app-secret"));
        settings.setInterstitialSettings(new JSONObject().put("mrgs", "1001")
                .put("customNetworkAdapterName", "MRGSCustomInterstitial"));

        // Joins the package and the interstitial's adapter name from the settings into a fully
        // qualified class name.
        String className = settings.getCustomNetworkPackage() + "."
                + settings.getCustomNetworkAdapterName(IronSource.AD_UNIT.INTERSTITIAL);
        // Needs a public constructor that takes NetworkSettings; if the class or constructor is
        // absent, the reflective call throws and run() fails.
        BaseInterstitial<?> interstitial = (BaseInterstitial<?>) Class.forName(className)
                .getConstructor(NetworkSettings.class).newInstance(settings);
        BaseAdapter adapter = interstitial.getNetworkAdapter();
        System.out.println("ironSource made " + interstitial.getClass().getSimpleName() + " and " + adapter.getClass().getSimpleName()
                + " " + adapter.getAdapterVersion());

        AtomicBoolean loaded = new AtomicBoolean();
        // The proxy implements both listener interfaces so one object can be passed as either.
        // Object methods are answered locally because a null result from hashCode would fail on
        // unboxing, and because equals and toString should not print as listener calls.
        Object listener = Proxy.newProxyInstance(AdvertExample.class.getClassLoader(),
                new Class<?>[]{InterstitialAdListener.class, NetworkInitializationListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                    }
                    System.out.println("listener: " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // Matches any callback whose name starts with onAdLoad, so a failed load ends
                    // the wait too; loaded means answered, not succeeded.
                    if (method.getName().startsWith("onAdLoad")) {
                        loaded.set(true);
                    }
                    return null;
                });
        AdData adData = new AdData(null, Collections.emptyMap(), Collections.singletonMap("adUnit", IronSource.AD_UNIT.INTERSTITIAL));

        adapter.init(adData, RuntimeEnvironment.getApplication(), (NetworkInitializationListener) listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        InterstitialAdListener adListener = (InterstitialAdListener) listener;
        interstitial.loadAd(adData, activity, adListener);
        // At most 500 rounds of idling the main looper and sleeping 20 ms, roughly 10 seconds.
        // Idling runs callbacks posted to the main thread, so the listener can fire here.
        for (int i = 0; i < 500 && !loaded.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("ad available: " + interstitial.isAdAvailable(adData));

        interstitial.showAd(adData, adListener);
        // getNextStartedActivity pops one recorded intent per call, so the loop discards other
        // started activities until it reaches the advert screen's intent or runs out.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shown != null && !String.valueOf(shown.getComponent()).contains(MRGSAdvertActivity.class.getName())) {
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<MRGSAdvertActivity> screen = Robolectric.buildActivity(MRGSAdvertActivity.class, shown).setup();
        System.out.println("advert screen shown; closing it");
        screen.get().findViewById(R.id.mrgs_advert_close).performClick();
        // The screen is torn down through its full lifecycle, and the looper is idled so any close
        // callbacks run before availability is checked again.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ad available after the show: " + interstitial.isAdAvailable(adData));
    }
}
