/*
 * Checks that starting the service makes MRGSRemoteConfig request /config from StandInServer with
 * the app id. The answer must be parsed into an MRGSConfig whose billing and IronSource adapter
 * flags read true.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSRemoteConfigTest {

    @Test
    public void configIsReadAtStart() throws Exception {
        TestSupport.resetService();
        StandInServer server = TestSupport.pointAtStandIn();
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("config-app", "secret", MRGSPlatform.ANDROID));

        // The config arrives after service() returns, so this polls every 20 ms for up to 10
        // seconds until a config is held and the request was recorded. The assert that follows
        // reports a timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while ((MRGSRemoteConfig.getInstance().getLatestConfig() == null || !asked(server))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(asked(server));
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        assertTrue(config.isNewBillingAvailable());
        assertTrue(config.getIronSourceAdapterConfig().isLoadWhileShow());
    }

    private static boolean asked(StandInServer server) {
        for (StandInServer.Request request : server.received("/config")) {
            // Only requests carrying config-app as appId count, so requests recorded for other
            // apps are not mistaken for this one.
            if ("config-app".equals(request.query.get("appId"))) {
                return true;
            }
        }
        return false;
    }
}
