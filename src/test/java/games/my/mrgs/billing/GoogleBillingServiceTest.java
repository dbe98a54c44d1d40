/*
 * Checks BaseBilling's behaviour through GoogleBillingService, which setUp obtains by setting
 * first-run billing version 2 and unwrapping the BillingWrapper. The tests call the store's own
 * callbacks directly. onProductsLoaded takes the place of a catalogue answer, and purchaseUpdated
 * replays one purchase with order id GPA.2 as if Google Play had reported it. Results are read
 * from the recording delegate in order of arrival, and validation requests are counted on the
 * server's /payments/google path. tearDown resets the server's validation answer and drains the
 * transfer manager.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.CachedValidation;
import games.my.mrgs.billing.internal.GoogleBillingProduct;
import games.my.mrgs.billing.internal.GoogleBillingService;
import games.my.mrgs.billing.internal.TransactionCache;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CoreRoutes;
import standin.StandInServer;

/** BaseBilling's rules, through the newer Google store that the first-run billing version 2 picks. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingServiceTest {

    /**
     * This delegate asserts the main looper for every callback, and its calls list gives the
     * arrival order that result(index) relies on.
     */
    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private GoogleBillingService billing;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        MRGServiceParams params = MRGServiceParams.init("service-app", "secret", MRGSPlatform.ANDROID);
        params.setBillingVersionAtFirstRun(2);
        server = BillingTestSupport.start(params);
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("user-1");
        // The cast holds because first-run version 2 with no kept config makes the factory install
        // GoogleBillingService.
        billing = ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() throws Exception {
        // Validation is switched through a static call on CoreRoutes, so it is reset here to keep
        // a paid answer from reaching later tests.
        CoreRoutes.setValidationPaid(false);
        BillingTestSupport.finish(server);
    }

    /**
     * ProductDetails is built through its String constructor, reached by reflection and
     * setAccessible. 990000 price micros is 0.99 USD. The type argument (cons or noncons) is the
     * MRGS product type and is separate from the JSON's inapp.
     */
    private GoogleBillingProduct gems(String type) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        ProductDetails details = constructor.newInstance("{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"name\":\"Gems\",\"description\":\"d\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\",\"offerIdToken\":\"offer\"}}");
        return new GoogleBillingProduct(details, type);
    }

    /**
     * Response code 0 is OK in Google Play Billing. Each call delivers the same purchase, order
     * GPA.2 with token-2, so the validation tests can repeat it.
     */
    private void purchaseUpdated() throws Exception {
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"gems\",\"purchaseTime\":1000,\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token-2\",\"quantity\":1,\"acknowledged\":true}", "signature")));
    }

    /**
     * The index counts every recorded call, products and restore included, so it shifts whenever
     * calls are added or reordered.
     */
    private BankPurchaseResult result(int index) {
        return (BankPurchaseResult) delegate.calls.get(index)[1];
    }

    @Test
    public void storeCallsEndAtTheDelegate() throws Exception {
        assertEquals("google", billing.getBillingName());
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gems", "cons");
        billing.requestProductsInfo(request);
        billing.requestProductsInfo(null);
        billing.buyItem("gems");
        billing.restoreTransaction();
        // available starts as true, so the wait also covers the asynchronous availability answer,
        // which has to turn it false.
        boolean[] available = {true};
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), isAvailable -> available[0] = isAvailable);
        // At least four records are awaited: two products errors, a failed purchase and restore.
        // The assertions fix restore at index 2 and the GOOGLE_DOMAIN products error at index 3.
        BillingTestSupport.await(() -> delegate.calls.size() >= 4 && !available[0]);
        assertEquals(MRGSBillingError.InvalidProductIdentifier, ((BankProductsResponse) delegate.first("productsError")).error.getErrorCode());
        assertEquals(MRGSBillingError.InnerError, ((BankPurchaseResult) delegate.first("failed")).error.getErrorCode());
        assertEquals("restored", delegate.calls.get(2)[0]);
        assertEquals(MRGSBillingError.GOOGLE_DOMAIN, ((BankProductsResponse) delegate.calls.get(3)[1]).error.getDomain());
        // The synchronous check is made after the callback has answered, and it has to agree with
        // it.
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void purchaseRules() throws Exception {
        // gems is loaded as a consumable, and "gone" is reported as invalid; the products record
        // keeps that list as invalidProductIdentifiers.
        billing.onProductsLoaded(Collections.singletonList(gems("cons")), new LinkedList<>(Collections.singletonList("gone")));
        // Five records are expected: products from the load, then one failure each for an empty
        // sku, a null user, a long payload and a real store attempt, in that order.
        billing.buyItem("");
        MRGSUsers.getInstance().setUserId(null);
        billing.buyItem("gems");
        MRGSUsers.getInstance().setUserId("user-1");
        // new String(new char[256]) holds 256 NUL characters; replacing them with x gives a
        // 256-character payload, which is expected to fail with InnerError.
        billing.buyItem("gems", new String(new char[256]).replace('\0', 'x'));
        // This request passes the earlier checks and reaches the store, whose failure carries
        // GOOGLE_DOMAIN.
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gems", "ok"));
        BillingTestSupport.await(() -> delegate.calls.size() >= 5);
        BankProductsResponse loaded = delegate.first("products");
        assertEquals(Collections.singletonList("gone"), loaded.invalidProductIdentifiers);
        assertEquals(MRGSBillingError.InvalidProductIdentifier, result(1).error.getErrorCode());
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, result(2).error.getErrorCode());
        assertEquals(MRGSBillingError.InnerError, result(3).error.getErrorCode());
        assertEquals(MRGSBillingError.GOOGLE_DOMAIN, result(4).error.getDomain());
    }

    @Test
    public void validationUsesTheCacheOrTheServer() throws Exception {
        // A non-consumable is used so that the validated purchase gets cached, as checked below.
        billing.onProductsLoaded(Collections.singletonList(gems("noncons")), new LinkedList<>());
        purchaseUpdated();
        BillingTestSupport.await(() -> delegate.has("failed"));
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, ((BankPurchaseResult) delegate.first("failed")).error.getErrorCode());
        // One request reached /payments/google and the answer was not paid, which gave
        // ValidationFailed_PurchaseIsInvalid.
        assertEquals(1, server.received("/payments/google").size());

        // The same purchase is sent again, now answered as paid, which brings the server count to
        // two.
        CoreRoutes.setValidationPaid(true);
        purchaseUpdated();
        BillingTestSupport.await(() -> delegate.has("success"));
        assertEquals("GPA.2", ((BankPurchaseResult) delegate.first("success")).getTransaction().getTransactionId());
        // the validated non-consumable is cached: the next one is answered without the server
        assertTrue(new TransactionCache().findTransaction("GPA.2", "user-1") != null);
        purchaseUpdated();
        // The records are products, failed, success and this success at index 3. The server count
        // staying at 2 shows that the answer came from the cache.
        BillingTestSupport.await(() -> delegate.calls.size() >= 4);
        assertEquals("success", delegate.calls.get(3)[0]);
        assertEquals(2, server.received("/payments/google").size());
    }

    @Test
    public void autoRestoreFollowsProducts() throws Exception {
        // This is set before the products load, so the load itself triggers restore, and the
        // products record comes first.
        billing.autoRestoreTransactions(true);
        billing.onProductsLoaded(Collections.singletonList(gems("cons")), new LinkedList<>());
        BillingTestSupport.await(() -> delegate.has("restored"));
        assertEquals("products", delegate.calls.get(0)[0]);
        // getProductInfo finds the product by sku among those that onProductsLoaded stored.
        assertEquals("gems", billing.getProductInfo("gems").getSku());
    }
}
