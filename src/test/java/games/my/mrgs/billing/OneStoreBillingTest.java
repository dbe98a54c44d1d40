/*
 * Checks the ONESTORE platform through the public MRGSBilling. One test sends a products request
 * that splits known from unknown ids and then runs the shared unpaid-then-paid purchase. Another
 * checks that a purchase quantity passes through to the receipt. The last covers a restore and a
 * network failure reported before any purchase. The store's and the server's paid switches are
 * static, so tearDown clears both after each test.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CoreRoutes;
import standin.StandInServer;
import standin.StandInStore;

/** The ONE store through MRGSBilling, started on the ONESTORE platform. */
@RunWith(RobolectricTestRunner.class)
public class OneStoreBillingTest {

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = BillingTestSupport.start(MRGServiceParams.init("onestore-app", "secret", MRGSPlatform.ONESTORE));
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        StandInStore.paid = false;
        CoreRoutes.setValidationPaid(false);
    }

    @Test
    public void productsAndPurchase() throws Exception {
        assertEquals("onestore", billing.getBillingName());
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        request.add("standin.unknown", "cons");
        billing.requestProductsInfo(request);
        BillingTestSupport.await(() -> delegate.has("products"));
        BankProductsResponse products = delegate.first("products");
        // standin.coins comes first among the loaded products.
        assertEquals("standin.coins", products.products.get(0).getSku());
        assertEquals(Collections.singletonList("standin.unknown"), products.invalidProductIdentifiers);

        // The same unpaid-then-paid purchase run is shared with the SAMSUNG test.
        BillingTestSupport.buyUnpaidThenPaid(billing, delegate);
    }

    @Test
    public void purchaseRequestQuantityReachesTheReceipt() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest products = new MRGSBillingEntities.MRGSBankProductsRequest();
        products.add("standin.coins", "cons");
        billing.requestProductsInfo(products);
        BillingTestSupport.await(() -> delegate.has("products"));
        // Both switches are on before buying, so the purchase goes through to a successful
        // validation.
        StandInStore.paid = true;
        CoreRoutes.setValidationPaid(true);
        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest("standin.coins", "payload-3");
        // Quantity 3 on the request must appear as the receipt's quantity.
        request.setQuantity(3);
        billing.buyItem(request);
        BillingTestSupport.await(() -> delegate.has("success"));
        assertEquals(3, BillingTestSupport.lastReceipt(server).getInt("quantity"));
    }

    @Test
    public void restoreAndNetworkFailureBeforeAnyPurchaseReachTheDelegate() throws Exception {
        billing.restoreTransaction();
        BillingTestSupport.await(() -> delegate.has("restored"));
        // This BankCheckReceipt request has no sq, so nothing in it names a product.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"));
        ((BillingWrapper) billing).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable,
                "[NetProblem] BankCheckReceipt - timeout", null, request);
        BillingTestSupport.await(() -> delegate.has("failed"));
        BankPurchaseResult failed = delegate.first("failed");
        assertEquals("", failed.getProductId());
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, failed.error.getErrorCode());
    }
}
