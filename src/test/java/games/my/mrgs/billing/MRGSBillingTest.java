package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The public billing jobs through MRGSBilling.getInstance(), as the module wires the Google Play store. */
@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = BillingTestSupport.start(MRGServiceParams.init("billing-app", "secret", MRGSPlatform.ANDROID));
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @Test
    public void productsRequestEndsInTheStoresError() throws Exception {
        assertEquals("google", billing.getBillingName());
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        billing.requestProductsInfo(request);

        BillingTestSupport.await(() -> delegate.has("productsError"));
        BankProductsResponse response = delegate.first("productsError");
        assertEquals("com.google", response.error.getDomain());
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).isProductsLoaded());
        assertTrue(billing.getLoadedProducts().isEmpty());
        assertNull(billing.getProductInfo("gems"));
    }
}
