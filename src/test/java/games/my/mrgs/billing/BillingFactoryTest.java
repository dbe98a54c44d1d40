/*
 * Checks which store class BillingFactory builds for each MRGSPlatform and new-billing flag. It
 * also checks that a remote config kept from an earlier launch outweighs the first-run billing
 * version when the service starts. picked calls the factory directly, and tearDown drains the
 * transfer manager before clearing the requests the server received.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.GoogleBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The store BillingFactory picks for each platform and setting. */
@RunWith(RobolectricTestRunner.class)
public class BillingFactoryTest {

    /**
     * Builds a store without installing it and returns only its class, so only the factory's
     * choice is checked. The same Samsung TEST params go with every platform.
     */
    private static Class<?> picked(MRGSPlatform platform, boolean newBilling) {
        Context context = RuntimeEnvironment.getApplication();
        MRGServiceParams params = MRGServiceParams.init("factory-app", "secret", platform);
        MRGSSamsungBillingParams samsung = MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST);
        return BillingFactory.createBilling(context, params, samsung, newBilling).getClass();
    }

    /**
     * Waits for work the transfer manager queued during the test, then clears the received
     * requests so that later tests see only their own.
     */
    @After
    public void tearDown() throws Exception {
        BillingTestSupport.finish(StandInServer.start());
    }

    @Test
    public void storePerPlatformAndSetting() throws Exception {
        // The service is started once first. Among these checks, the flag changes the result only
        // for ANDROID: false gives GoogleBilling and true gives GoogleBillingService.
        BillingTestSupport.start(MRGServiceParams.init("factory-app", "secret", MRGSPlatform.ANDROID));
        assertEquals(GoogleBilling.class, picked(MRGSPlatform.ANDROID, false));
        assertEquals(GoogleBillingService.class, picked(MRGSPlatform.ANDROID, true));
        assertEquals(AmazonBilling.class, picked(MRGSPlatform.AMAZON, true));
        assertEquals(FacebookCloudBilling.class, picked(MRGSPlatform.FACEBOOK_CLOUD, false));
        assertEquals(HuaweiBilling.class, picked(MRGSPlatform.HUAWEI, false));
        assertEquals(SamsungBilling.class, picked(MRGSPlatform.SAMSUNG, false));
        assertEquals(OneStoreBilling.class, picked(MRGSPlatform.ONESTORE, false));
    }

    @Test
    public void remoteConfigDecidesBeforeTheFirstRunVersion() throws Exception {
        MRGServiceParams params = MRGServiceParams.init("factory-app", "secret", MRGSPlatform.ANDROID);
        // First-run version 2 alone leads to GoogleBillingService in GoogleBillingServiceTest.
        // Here the kept config, with newBillingAvailable false, makes it GoogleBilling instead.
        params.setBillingVersionAtFirstRun(2);
        BillingTestSupport.start(params, "{\"billing\":{\"newBillingAvailable\":false}}");
        assertEquals(GoogleBilling.class, ((BillingWrapper) MRGSBilling.getInstance()).getBase().getClass());
        // The second start has no first-run version, so the kept config alone, now true, picks
        // GoogleBillingService.
        BillingTestSupport.start(MRGServiceParams.init("factory-app", "secret", MRGSPlatform.ANDROID),
                "{\"billing\":{\"newBillingAvailable\":true}}");
        assertEquals(GoogleBillingService.class, ((BillingWrapper) MRGSBilling.getInstance()).getBase().getClass());
    }
}
