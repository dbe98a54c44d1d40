/*
 * Runs the Facebook cloud store through MRGSBilling and checks that each call ends in an answer
 * from the library itself. Availability resolves to false, the product request reports
 * DAEMON_REQUEST_EXECUTE_ASYNC_FAILED, and restore still completes. A purchase of a product placed
 * into the store's map by reflection then fails with the same text and keeps its product id and
 * payload. setUp starts the Facebook SDK before BillingTestSupport.start, as a host app would.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.JsonProduct;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Facebook cloud store through MRGSBilling, with the real facebook-gamingservices 16.0.0. No
 * cloud-gaming daemon runs here, so the library answers each request with its own error.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {

    /**
     * Records each delegate callback and asserts that it arrives on the main looper.
     */
    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;

    @Before
    public void setUp() throws Exception {
        // the host app's part: a game on this platform starts the Facebook SDK (auto-init off: no Graph calls)
        Application app = RuntimeEnvironment.getApplication();
        FacebookSdk.setApplicationId("standin-app");
        FacebookSdk.setClientToken("standin-token");
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.sdkInitialize(app);
        // Platform FACEBOOK_CLOUD makes the factory install FacebookCloudBilling, as
        // BillingFactoryTest checks.
        BillingTestSupport.start(MRGServiceParams.init("facebook-app", "secret", MRGSPlatform.FACEBOOK_CLOUD));
        // An activity is built and resumed after the start, so the service has a current activity.
        Robolectric.buildActivity(Activity.class).setup();
        // A user id is set because GoogleBillingServiceTest shows that a null user id fails a
        // purchase with PurchasesAreUnavailableForUser.
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsPurchaseAndRestoreEndInTheDaemonsAnswers() throws Exception {
        assertEquals("facebook-cloud", billing.getBillingName());
        // The reference starts null, so the wait can tell "no answer yet" apart from an answer of
        // false.
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("coins", "cons");
        billing.requestProductsInfo(request);
        billing.restoreTransaction();
        // A single wait covers all three requests, because their answers may arrive in any order.
        BillingTestSupport.await(() -> delegate.has("productsError") && delegate.has("restored") && available.get() != null);
        assertFalse(available.get());
        assertTrue(((BankProductsResponse) delegate.first("productsError")).error.getErrorText()
                .contains("DAEMON_REQUEST_EXECUTE_ASYNC_FAILED"));

        // a product the catalogue would have listed
        JsonProduct coins = JsonProduct.fromJson(new JSONObject("{\"productID\":\"coins\",\"title\":\"Coins\"}"));
        // The type is cons, as in the failed product request. The map is filled directly because
        // that request left coins out of it.
        coins.setType("cons");
        Field products = FacebookCloudBilling.class.getDeclaredField("products");
        products.setAccessible(true);
        ((Map<String, JsonProduct>) products.get(((BillingWrapper) billing).getBase())).put("coins", coins);
        // The records are cleared so that has("restored") below sees only the second restore, not
        // the first one's record.
        delegate.calls.clear();
        billing.buyItem("coins", "payload-1");
        billing.restoreTransaction();
        BillingTestSupport.await(() -> delegate.has("failed") && delegate.has("restored"));
        BankPurchaseResult failed = delegate.first("failed");
        assertEquals("coins", failed.getProductId());
        assertEquals("payload-1", failed.getDeveloperPayload());
        // The purchase failure carries the same library error text as the product request did.
        assertTrue(failed.error.getErrorText().contains("DAEMON_REQUEST_EXECUTE_ASYNC_FAILED"));
    }
}
