/*
 * Checks IntegrationCheckSender.send. Each OnIntegrationInterceptor in the list may add POST
 * params to the CheckIntegrationRequest, and the request is posted to StandInServer's
 * /integration/check. The result is then reported back through onIntegrationResult. A plain Object
 * sits in the list beside the interceptor and must not stop the check. The sent body must also
 * carry diagnostics recorded beforehand, grouped under the diagnostic class's simple name.
 */
package games.my.mrgs.internal.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.utils.MRGSJson;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckSenderTest {

    @Test
    public void checkCarriesDiagnosticsAndInterceptorParams() throws Exception {
        TestSupport.resetService();
        StandInServer server = TestSupport.pointAtStandIn();
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("check-app", "secret", MRGSPlatform.ANDROID));
        // Recording billingEnabled must show up in the body as true under CoreDiagnostic then
        // billingEnabled.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();
        CountDownLatch result = new CountDownLatch(1);
        OnIntegrationInterceptor module = new OnIntegrationInterceptor() {
            @Override
            public void onInterceptRequest(CheckIntegrationRequest request) {
                // The value goes into the JSON body as a number, and the assert below compares it
                // with the int 1.
                request.addPostParam("is_using_mrgs_bank", 1);
            }

            @Override
            public void onIntegrationResult(CheckIntegrationResult checkResult) {
                result.countDown();
            }
        };

        IntegrationCheckSender.send(Arrays.asList(new Object(), module));

        // Only onIntegrationResult counts the latch down, so this waits up to 10 seconds for the
        // check to be answered.
        assertTrue(result.await(10, TimeUnit.SECONDS));
        MRGSMap sent = null;
        // Keeps the last matching body. If none matched, sent stays null and the assert below
        // throws NullPointerException.
        for (StandInServer.Request request : server.received("/integration/check")) {
            MRGSMap body = MRGSJson.mapWithString(request.body);
            if ("check-app".equals(request.query.get("appId")) && body.containsKey("is_using_mrgs_bank")) {
                sent = body;
            }
        }
        assertEquals(1, sent.valueForKey("is_using_mrgs_bank"));
        assertEquals(true, sent.getFromPath("CoreDiagnostic", "billingEnabled"));
    }
}
