/*
 * Drives GoogleBilling directly, taken from the BillingWrapper that MRGSBilling.getInstance()
 * returns, against a local server while the store client reports itself unavailable. Each test
 * feeds calls in through buyItem, requestProductsInfo, onPurchasesUpdated or the module's
 * uploadFailed. It then reads back what reached the recording Delegate, in arrival order, as
 * tagged entries such as "failed" or "success". A product is put straight into the private
 * products map by reflection, so purchase paths run without a products answer from the store.
 * tearDown turns the server's paid-validation switch off, so each test starts with unpaid
 * validations.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.CachedValidation;
import games.my.mrgs.billing.internal.TransactionCache;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGServiceImpl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CoreRoutes;
import standin.StandInServer;

/** The Google Play store's rules (billing 5.1.0, which answers "unavailable" under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    /**
     * Purchase JSON in the store's format. Its orderId "GPA.1" is the transaction id that the
     * cached validation and the success result are matched on.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"games.my.mrgs\","
            + "\"productId\":\"gems\",\"purchaseTime\":1000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"quantity\":1}";

    /**
     * Tests read its calls as pairs: the callback's tag first and its result second.
     */
    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private GoogleBilling billing;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Starts the SDK on the ANDROID platform against a local server. tearDown finishes the
        // returned server, and tests query it for the requests it received.
        server = BillingTestSupport.start(MRGServiceParams.init("google-app", "secret", MRGSPlatform.ANDROID));
        Robolectric.buildActivity(Activity.class).setup();
        // Purchases need a user id; one test clears it to get the matching failure.
        MRGSUsers.getInstance().setUserId("user-1");
        // The cast to BillingWrapper reaches the GoogleBilling underneath, so its private products
        // map and onPurchasesUpdated can be used directly.
        billing = ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() throws Exception {
        CoreRoutes.setValidationPaid(false);
        BillingTestSupport.finish(server);
    }

    /** A loaded product, as the store's answer would leave it in the cache. */
    @SuppressWarnings("unchecked")
    private void loadGems() throws Exception {
        // Builds the product from SkuDetails JSON as the store would send it; price_amount_micros
        // 990000 is 0.99 USD, since micros are millionths.
        SkuDetailsProduct product = SkuDetailsProduct.fromSkuDetails(new SkuDetails("{\"productId\":\"gems\",\"type\":\"inapp\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}"));
        // The type is set by hand to "cons", the label the products requests in these tests use
        // for consumables.
        product.type = "cons";
        // Reflection reaches the private products map, so a later buy of "gems" finds a loaded
        // product.
        Field products = GoogleBilling.class.getDeclaredField("products");
        products.setAccessible(true);
        ((Map<String, SkuDetailsProduct>) products.get(billing)).put("gems", product);
    }

    /**
     * Hands PURCHASE to the purchases listener with response code 0, the billing library's OK
     * code, as if the store had just completed a purchase.
     */
    private void purchaseUpdated() throws Exception {
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(PURCHASE, "signature")));
    }

    /**
     * Returns the error code of the index-th "failed" call, counting from zero over failed entries
     * only. For example, with calls [productsError, failed A, failed B] and index 1 it returns B's
     * code. i++ runs only after the tag matches, so other tags never advance the count, and too
     * few failures end in an AssertionError.
     */
    private int failedCode(int index) {
        int i = 0;
        for (Object[] call : delegate.calls) {
            if (call[0].equals("failed") && i++ == index) {
                return ((BankPurchaseResult) call[1]).error.getErrorCode();
            }
        }
        throw new AssertionError("no failure " + index + " in " + delegate.calls.size() + " calls");
    }

    @Test
    public void emptyRequestAndUnknownProductFail() throws Exception {
        // An empty products request fails with InvalidProductIdentifier, and so do a buy of "gems"
        // before any product loads and a buy with a null id.
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        billing.buyItem("gems");
        // The cast picks the String overload for null.
        billing.buyItem((String) null);
        // The callbacks may come asynchronously, so the test waits for all three before asserting.
        BillingTestSupport.await(() -> delegate.calls.size() >= 3);
        assertEquals(MRGSBillingError.InvalidProductIdentifier, ((BankProductsResponse) delegate.first("productsError")).error.getErrorCode());
        assertEquals("gems", ((BankPurchaseResult) delegate.first("failed")).getProductId());
        assertEquals(MRGSBillingError.InvalidProductIdentifier, failedCode(0));
        assertEquals(MRGSBillingError.InvalidProductIdentifier, failedCode(1));
    }

    @Test
    public void purchaseNeedsUserAndShortPayloadThenReachesTheStore() throws Exception {
        loadGems();
        // With no user id the buy fails with PurchasesAreUnavailableForUser. The id is then
        // restored for the next buys.
        MRGSUsers.getInstance().setUserId(null);
        billing.buyItem("gems");
        MRGSUsers.getInstance().setUserId("user-1");
        StringBuilder payload = new StringBuilder();
        // Builds 128 copies of a two-byte UTF-8 letter, which is 128 characters but 256 bytes; the
        // assert below expects this payload to fail with InnerError.
        for (int i = 0; i < 128; i++) {
            payload.append("й");
        }
        billing.buyItem("gems", payload.toString());
        // A short payload passes the checks and reaches the store, whose refusal arrives third
        // with GOOGLE_DOMAIN.
        billing.buyItem("gems", "ok");
        BillingTestSupport.await(() -> delegate.calls.size() >= 3);
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, failedCode(0));
        assertEquals(MRGSBillingError.InnerError, failedCode(1));
        BankPurchaseResult launch = (BankPurchaseResult) delegate.calls.get(2)[1];
        assertEquals(MRGSBillingError.GOOGLE_DOMAIN, launch.error.getDomain());
        assertEquals("gems", launch.getProductId());
    }

    @Test
    public void cachedValidationSkipsTheServer() throws Exception {
        loadGems();
        // Saves a validation for transaction GPA.1 and user user-1 beforehand, so the purchase
        // update is answered from the cache.
        new TransactionCache().saveTransaction(new CachedValidation("GPA.1", "user-1", new JSONObject("{\"paymentAmount\":0.99}")));
        purchaseUpdated();
        BillingTestSupport.await(() -> delegate.has("success"));
        BankPurchaseResult result = delegate.first("success");
        assertEquals("GPA.1", result.getTransaction().getTransactionId());
        // No BankCheckReceipt request for this app reached /transfer, which shows the server was
        // never asked.
        assertTrue(server.received("/transfer").stream().noneMatch(r -> "google-app".equals(r.query.get("appId"))
                && "BankCheckReceipt".equals(r.query.get("action"))));
    }

    @Test
    public void validationRepliesReachTheStore() throws Exception {
        loadGems();
        // With validation unpaid, the server's refusal becomes ValidationFailed_PurchaseIsInvalid,
        // and its text is prefixed with "[SrvAns]".
        purchaseUpdated();
        BillingTestSupport.await(() -> delegate.has("failed"));
        BankPurchaseResult unpaid = delegate.first("failed");
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, unpaid.error.getErrorCode());
        assertEquals("[SrvAns]purchase is not paid", unpaid.error.getErrorText());
        assertEquals("gems", unpaid.getProductId());

        // Validation now answers paid for the second update of the same purchase.
        CoreRoutes.setValidationPaid(true);
        purchaseUpdated();
        BillingTestSupport.await(() -> delegate.calls.size() >= 2);
        // requestSuccess consumes the purchase, which the unavailable store refuses
        assertEquals(MRGSBillingError.GOOGLE_DOMAIN, ((BankPurchaseResult) delegate.calls.get(1)[1]).error.getDomain());

        // A BankCheckReceipt request for sku "gems" is given to the billing module's uploadFailed
        // as if its upload timed out. It must come out as ValidationIsPending_ServerUnreachable.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt").addObject("sq", "gems"));
        // The billing module is looked up among the running service's modules.
        for (MRGSLifecycleModule module : MRGServiceImpl.getInstance().getModules()) {
            if (module instanceof MRGSBillingModule) {
                ((MRGSBillingModule) module).uploadFailed(new MRGSMap("params", request), "timeout", request);
            }
        }
        BillingTestSupport.await(() -> delegate.calls.size() >= 3);
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, failedCode(2));
    }
}
