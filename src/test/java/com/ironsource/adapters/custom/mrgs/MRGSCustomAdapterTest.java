package com.ironsource.adapters.custom.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.R;
import games.my.mrgs.TestSupport;
import games.my.mrgs.advertising.internal.MRGSAdvertActivity;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AdRoutes;
import standin.CoreRoutes;
import standin.StandInServer;

/** The adapter and its interstitials as ironSource drives them, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class MRGSCustomAdapterTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetService();
        server = TestSupport.pointAtStandIn();
        AdRoutes.install(server);
    }

    @Test
    public void initRejectsMalformedCredentials() throws Exception {
        for (String credentials : new String[]{"", "id", ":secret", "id:"}) {
            Recorder recorder = new Recorder();
            interstitial("badInit", credentials, "1001").getNetworkAdapter()
                    .init(adData(), RuntimeEnvironment.getApplication(), recorder);
            assertTrue(credentials, recorder.calls.get(0).startsWith("onInitFailed(1002"));
        }
        assertFalse(MRGService.getInstance().isInitialized());
    }

    @Test
    public void initWithGoodCredentialsStartsService() throws Exception {
        Recorder recorder = new Recorder();
        interstitial("goodInit", "app1:secret", "1001").getNetworkAdapter()
                .init(adData(), RuntimeEnvironment.getApplication(), recorder);
        assertEquals(Collections.singletonList("onInitSuccess"), recorder.calls);
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals("app1", MRGSApplication.getInstance().getAppId());
    }

    @Test
    public void loadWhileShowFollowsRemoteConfig() throws Exception {
        NetworkSettings settings = settings("lws", "app1:secret", "1001");
        MRGSCustomInterstitial interstitial = new MRGSCustomInterstitial(settings);
        MRGSConfig before = MRGSRemoteConfig.getInstance().getLatestConfig();
        interstitial.getNetworkAdapter().init(adData(), RuntimeEnvironment.getApplication(), new Recorder());
        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != before);
        assertEquals(LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK,
                interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(settings));

        MRGSConfig on = MRGSRemoteConfig.getInstance().getLatestConfig();
        server.route("/config", request -> new StandInServer.Reply(200, "{}"));
        MRGSRemoteConfig.getInstance().fetch();
        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != on);
        CoreRoutes.install(server);
        assertEquals(LoadWhileShowSupportState.NONE, interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(settings));
    }

    @Test
    public void loadWithFillShowAndClose() throws Exception {
        Activity activity = startedService();
        MRGSCustomInterstitial interstitial = interstitial("fill", "app1:secret", "1001");
        Recorder recorder = new Recorder();
        interstitial.loadAd(adData(), activity, recorder);
        await(() -> !recorder.calls.isEmpty());
        assertEquals(Collections.singletonList("onAdLoadSuccess"), recorder.calls);
        assertTrue(interstitial.isAdAvailable(adData()));
        JSONObject asked = new JSONObject(last(server.received(AdRoutes.CAMPAIGN)).body);
        assertEquals("1001", asked.getString("isrcInstanceId"));
        assertEquals("interstitial", asked.getString("isrcAdUnit"));
        assertFalse(asked.getString("isrcWaterfallId").isEmpty());

        interstitial.showAd(adData(), recorder);
        assertEquals("onAdOpened", last(recorder.calls));
        assertFalse(interstitial.isAdAvailable(adData()));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        ActivityController<MRGSAdvertActivity> screen = Robolectric.buildActivity(MRGSAdvertActivity.class, shown).setup();
        WebView creative = screen.get().findViewById(R.id.mrgs_advert_creative);
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("Campaign 1001"));
        screen.get().findViewById(R.id.mrgs_advert_close).performClick();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onAdClosed", last(recorder.calls));
    }

    @Test
    public void loadWithNoFillFails() throws Exception {
        Activity activity = startedService();
        MRGSCustomInterstitial interstitial = interstitial("noFill", "app1:secret", "4242");
        Recorder recorder = new Recorder();
        interstitial.loadAd(adData(), activity, recorder);
        await(() -> !recorder.calls.isEmpty());
        assertEquals(Collections.singletonList("onAdLoadFailed(1, Couldn't load interstitial.)"), recorder.calls);
        assertFalse(interstitial.isAdAvailable(adData()));
    }

    @Test
    public void showBeforeLoadFails() throws Exception {
        Recorder recorder = new Recorder();
        interstitial("early", "app1:secret", "1001").showAd(adData(), recorder);
        assertEquals(Collections.singletonList("onAdShowFailed(" + AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal()
                + ", Couldn't show interstitial, cause advert is null.)"), recorder.calls);
    }

    @Test
    public void releaseMemoryDropsContentAndNextLoadGetsNewWaterfall() throws Exception {
        Activity activity = startedService();
        MRGSCustomInterstitial interstitial = interstitial("release", "app1:secret", "1001");
        Recorder recorder = new Recorder();
        interstitial.loadAd(adData(), activity, recorder);
        await(() -> recorder.calls.size() == 1);
        String firstWaterfall = new JSONObject(last(server.received(AdRoutes.CAMPAIGN)).body).getString("isrcWaterfallId");

        interstitial.releaseMemory();
        assertFalse(interstitial.isAdAvailable(adData()));
        interstitial.loadAd(adData(), activity, recorder);
        await(() -> recorder.calls.size() == 2);
        assertEquals("onAdLoadSuccess", last(recorder.calls));
        assertTrue(interstitial.isAdAvailable(adData()));
        assertNotEquals(firstWaterfall,
                new JSONObject(last(server.received(AdRoutes.CAMPAIGN)).body).getString("isrcWaterfallId"));
    }

    /** The settings ironSource keeps for the custom network "MRGS"; adapters are cached per provider. */
    static MRGSCustomInterstitial interstitial(String provider, String credentials, String instanceId) throws Exception {
        return new MRGSCustomInterstitial(settings(provider, credentials, instanceId));
    }

    static NetworkSettings settings(String provider, String credentials, String instanceId) throws Exception {
        NetworkSettings settings = new NetworkSettings(provider);
        settings.setApplicationSettings(new JSONObject().put("customNetwork", "MRGS")
                .put("customNetworkPackage", "com.ironsource.adapters.custom.mrgs")
                .put("customNetworkAdapterName", "MRGSCustomAdapter").put("mrgs", credentials));
        settings.setInterstitialSettings(new JSONObject().put("mrgs", instanceId));
        return settings;
    }

    static AdData adData() {
        return new AdData(null, Collections.emptyMap(),
                Collections.singletonMap("adUnit", IronSource.AD_UNIT.INTERSTITIAL));
    }

    private static Activity startedService() throws Exception {
        interstitial("start", "app1:secret", "1001").getNetworkAdapter()
                .init(adData(), RuntimeEnvironment.getApplication(), new Recorder());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static final class Recorder implements InterstitialAdListener, NetworkInitializationListener {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onInitSuccess() { calls.add("onInitSuccess"); }
        @Override public void onInitFailed(int code, String message) { calls.add("onInitFailed(" + code + ", " + message + ")"); }
        @Override public void onAdLoadSuccess() { calls.add("onAdLoadSuccess"); }
        @Override public void onAdLoadFailed(AdapterErrorType type, int code, String message) { calls.add("onAdLoadFailed(" + code + ", " + message + ")"); }
        @Override public void onAdOpened() { calls.add("onAdOpened"); }
        @Override public void onAdClicked() { calls.add("onAdClicked"); }
        @Override public void onAdClosed() { calls.add("onAdClosed"); }
        @Override public void onAdShowFailed(int code, String message) { calls.add("onAdShowFailed(" + code + ", " + message + ")"); }
        @Override public void onAdShowSuccess() { calls.add("onAdShowSuccess"); }
        @Override public void onAdVisible() { calls.add("onAdVisible"); }
        @Override public void onAdStarted() { calls.add("onAdStarted"); }
        @Override public void onAdEnded() { calls.add("onAdEnded"); }
    }
}
