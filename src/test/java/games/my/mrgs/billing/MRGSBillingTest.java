/*
 * Exercises the public MRGSBilling API on the ANDROID platform, where getInstance() answers
 * "google" and the store answers as unavailable. One test sends a products request that ends in
 * the store's error. Another buys an unloaded product through each buyItem overload and expects a
 * failure each time. The rest cover restore and availability checks, store screens opened as VIEW
 * intents from the activity, and a promo-code check and consume notice sent to the server.
 * BillingDiagnostic flags are read back to show which jobs were recorded even when they failed.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
    /**
     * The activity passed to the availability and store-screen calls.
     */
    private Activity activity;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = BillingTestSupport.start(MRGServiceParams.init("billing-app", "secret", MRGSPlatform.ANDROID));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() throws Exception {
        BillingTestSupport.finish(server);
    }

    @Test
    public void productsRequestEndsInTheStoresError() throws Exception {
        assertEquals("google", billing.getBillingName());
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        billing.requestProductsInfo(request);

        BillingTestSupport.await(() -> delegate.has("productsError"));
        BankProductsResponse response = delegate.first("productsError");
        // The error comes from the store (GOOGLE_DOMAIN). Even so, the diagnostic marks products
        // as loaded while nothing is cached.
        assertEquals(MRGSBillingError.GOOGLE_DOMAIN, response.error.getDomain());
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).isProductsLoaded());
        assertTrue(billing.getLoadedProducts().isEmpty());
        assertNull(billing.getProductInfo("gems"));
    }

    @Test
    public void eachPurchaseFormFailsForAnUnloadedProduct() throws Exception {
        // Three overloads are used: id only, id with payload, and a request object. Each fails
        // with InvalidProductIdentifier because no products were loaded.
        billing.buyItem("gems");
        billing.buyItem("gems", "payload");
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gems", "payload"));
        BillingTestSupport.await(() -> delegate.calls.size() >= 3);
        for (Object[] call : delegate.calls) {
            assertEquals("failed", call[0]);
            assertEquals("gems", ((BankPurchaseResult) call[1]).getProductId());
            assertEquals(MRGSBillingError.InvalidProductIdentifier, ((BankPurchaseResult) call[1]).error.getErrorCode());
        }
        // Failed attempts still set the product-bought diagnostic flag.
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).isProductBought());
    }

    @Test
    public void restoreCompletesAndTheStoreIsUnavailable() throws Exception {
        billing.autoRestoreTransactions(true);
        billing.restoreTransaction();
        List<Boolean> available = new ArrayList<>();
        // The async form gives its answer through the callback, which adds it to a list; the sync
        // form below must agree.
        billing.isBillingAvailable(activity, available::add);
        // Waits for both the restore completion and the availability answer.
        BillingTestSupport.await(() -> delegate.has("restored") && !available.isEmpty());
        assertFalse(available.get(0));
        assertFalse(billing.isBillingAvailable(activity));
    }

    @Test
    public void storeScreensOpenFromTheCurrentActivity() {
        // Opens the subscriptions page for this package as a VIEW intent started from the given
        // activity.
        billing.openSubscriptionManager(activity);
        Intent subscriptions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscriptions.getAction());
        assertTrue(subscriptions.getDataString().endsWith("subscriptions?package=" + activity.getPackageName()));
        // No activity is passed here, yet the redeem intent is started from the same activity.
        billing.redeemPromoCode("CODE-1");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("redeem?code=CODE-1"));
    }

    @Test
    public void promoCodeCheckAndConsumeNoticeReachTheServer() throws Exception {
        List<Object[]> answers = new ArrayList<>();
        billing.checkPromoCode("CODE-1", (valid, error) -> answers.add(new Object[]{valid, error}));
        // Sends BankFinishReceipt for transaction GPA.1 to the server.
        billing.notifyMRGSAboutConsume("gems", "GPA.1");
        // Both the promo answer and this app's BankFinishReceipt request must arrive before the
        // asserts.
        BillingTestSupport.await(() -> !answers.isEmpty() && server.received("/transfer").stream()
                .anyMatch(r -> "BankFinishReceipt".equals(r.query.get("action")) && "billing-app".equals(r.query.get("appId"))));
        // The server finds the code invalid, so the answer is false with no error.
        assertEquals(Boolean.FALSE, answers.get(0)[0]);
        assertNull(answers.get(0)[1]);
        // Takes the last BankFinishReceipt received; its body carries the transaction id.
        StandInServer.Request consumed = server.received("/transfer").stream()
                .filter(r -> "BankFinishReceipt".equals(r.query.get("action"))).reduce((a, b) -> b).get();
        assertEquals("GPA.1", MRGSJson.mapWithString(consumed.body).valueForKey("transactionId"));

        // An empty code fails with InnerError. The answer is read right after the call, so this
        // error must come back synchronously.
        billing.checkPromoCode("", (valid, error) -> answers.add(new Object[]{valid, error}));
        assertEquals(MRGSBillingError.InnerError, ((MRGSError) answers.get(1)[1]).getErrorCode());
    }
}
