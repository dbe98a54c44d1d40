package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Amazon store through MRGSBilling, with the real appstore SDK 3.0.3. No Amazon Appstore is
 * installed here, so each of its commands fails once its retries to bind the store's service are
 * spent (about 6 s a command). Its classes carry no stack map frames (they are built for Android's
 * dex), so robolectric.properties has Robolectric instrument them, which computes the frames the
 * JVM verifier needs (a per-class @Config would make a second sandbox with a second stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        BillingTestSupport.start(MRGServiceParams.init("amazon-app", "secret", MRGSPlatform.AMAZON));
        Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    /** As BillingTestSupport.await, with time for the store's commands queued before (lifecycle, licence). */
    private static void awaitStore(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsPurchaseAndRestoreEndInTheStoresAnswers() throws Exception {
        assertEquals("amazon", billing.getBillingName());
        billing.restoreTransaction();
        BillingTestSupport.await(() -> delegate.has("restored"));

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("coins", "cons");
        billing.requestProductsInfo(request);
        awaitStore(() -> delegate.has("productsError"));
        assertEquals("Amazon just return failed status: 1",
                ((BankProductsResponse) delegate.first("productsError")).error.getErrorText());

        // a product the store would have listed
        BillingProduct coins = new BillingProduct("coins");
        coins.type = "cons";
        Field products = AmazonBilling.class.getDeclaredField("products");
        products.setAccessible(true);
        ((Map<String, MRGSBillingProduct>) products.get(((BillingWrapper) billing).getBase())).put("coins", coins);
        billing.buyItem("coins", "payload-1");
        awaitStore(() -> delegate.has("failed"));
        BankPurchaseResult failed = delegate.first("failed");
        assertEquals("coins", failed.getProductId());
        assertEquals("[Billing] Failed", failed.error.getErrorText());
        assertEquals("payload-1", failed.getDeveloperPayload());
    }

    @Test
    public void networkFailureOfAValidationReachesTheDelegate() throws Exception {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt").addObject("sq", "coins"));
        request.put("POST", new MRGSMap("transactionId", "receipt-1"));
        ((BillingWrapper) billing).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, null, null, request);
        BillingTestSupport.await(() -> delegate.has("failed"));
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable,
                ((BankPurchaseResult) delegate.first("failed")).error.getErrorCode());
    }
}
