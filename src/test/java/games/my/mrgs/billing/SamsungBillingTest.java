/*
 * Covers the SAMSUNG platform through the public MRGSBilling, started without Samsung params or
 * config. setUp already loads "standin.coins", so each test begins with products in place. The
 * tests check the loaded products and the shared unpaid-then-paid purchase. They also check that
 * restore reports a store-paid, server-refused purchase again, and that params given in code
 * change the operation mode. tearDown clears the static paid switches.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CoreRoutes;
import standin.StandInStore;

/** The Samsung store through MRGSBilling, started on the SAMSUNG platform with no Samsung params or config, then with params passed in code. */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        BillingTestSupport.start(MRGServiceParams.init("samsung-app", "secret", MRGSPlatform.SAMSUNG));
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        billing.requestProductsInfo(request);
        // Every test starts only after this products answer has arrived.
        BillingTestSupport.await(() -> delegate.has("products"));
    }

    @After
    public void tearDown() {
        StandInStore.paid = false;
        CoreRoutes.setValidationPaid(false);
    }

    @Test
    public void productsAndPurchase() throws Exception {
        assertEquals("samsung", billing.getBillingName());
        BankProductsResponse products = delegate.first("products");
        // Three products come back, though only one id was requested.
        assertEquals(3, products.products.size());
        assertEquals("990000", billing.getProductInfo("standin.coins").getPriceMicros());

        BillingTestSupport.buyUnpaidThenPaid(billing, delegate);
    }

    @Test
    public void restoreCompletesAfterEachOwnedPurchaseIsAnswered() throws Exception {
        billing.restoreTransaction();
        BillingTestSupport.await(() -> delegate.has("restored"));

        // paid in the store, refused by the server: the purchase stays owned and unconsumed
        StandInStore.paid = true;
        // Bought while server validation is still unpaid.
        billing.buyItem("standin.coins");
        BillingTestSupport.await(() -> delegate.has("failed"));
        // Cleared so the next restore's callbacks start at index 0.
        delegate.calls.clear();
        billing.restoreTransaction();
        BillingTestSupport.await(() -> delegate.has("restored"));
        // The owned purchase is answered as failed before restored arrives, in that order.
        assertEquals("failed", delegate.calls.get(0)[0]);
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid,
                ((BankPurchaseResult) delegate.calls.get(0)[1]).error.getErrorCode());
    }

    @Test
    public void paramsPassedInCodeSetTheOperationMode() throws Exception {
        // A second start with MRGSSamsungBillingParams in TEST_FAILURE mode. The products request
        // then fails, with the mode's name as error text.
        BillingTestSupport.start(MRGServiceParams.init("samsung-app", "secret", MRGSPlatform.SAMSUNG), null,
                MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST_FAILURE));
        // The delegate is set on the instance after the restart.
        MRGSBilling.getInstance().setDelegate(delegate);
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        BillingTestSupport.await(() -> delegate.has("productsError"));
        assertEquals("OPERATION_MODE_TEST_FAILURE", ((BankProductsResponse) delegate.first("productsError")).error.getErrorText());
    }
}
