/*
 * Runs purchases on the HUAWEI platform through the public MRGSBilling, with the test playing the
 * payment screen itself. buyItem starts HuaweiBillingProxyActivity; the test builds that proxy
 * from the started intent and answers its screen with RESULT_OK. The delegate then reports
 * cancelled while StandInStore.paid is off and success once it is on. A products request is
 * checked first for loaded and invalid ids. tearDown resets the store's and the server's paid
 * switches, which the second purchase turns on.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.CoreRoutes;
import standin.StandInServer;
import standin.StandInStore;

/** The Huawei store through MRGSBilling, started on the HUAWEI platform; the test plays HMS's payment screen. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest {

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;
    /**
     * The game activity whose started intents are scanned for the proxy.
     */
    private Activity game;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = BillingTestSupport.start(MRGServiceParams.init("huawei-app", "secret", MRGSPlatform.HUAWEI));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        StandInStore.paid = false;
        CoreRoutes.setValidationPaid(false);
    }

    /** Buys the product, then opens the proxy the SDK started and hands the payment screen's answer back to it. */
    private void buyThroughTheScreen(String sku) throws Exception {
        // The payload "payload-1" must come back on the success result.
        billing.buyItem(sku, "payload-1");
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the queue, so the poll passes over
        // other intents until one targets the proxy.
        BillingTestSupport.await(() -> {
            // skips what else was started: the GDPR agreement at app start, an earlier payment screen
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(HuaweiBillingProxyActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent proxyIntent = started[0];
        // setup() runs the proxy's lifecycle, after which it has started the payment screen for a
        // result.
        HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent)
                .setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(proxy).getNextStartedActivityForResult();
        // Answers the screen with RESULT_OK, using the screen's own intent as data; the proxy must
        // finish after handing this on.
        shadowOf(proxy).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void productsAndPurchaseThroughThePaymentScreen() throws Exception {
        assertEquals("huawei", billing.getBillingName());
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        request.add("standin.monthly", "subs");
        request.add("standin.unknown", "cons");
        billing.requestProductsInfo(request);
        BillingTestSupport.await(() -> delegate.has("products"));
        BankProductsResponse products = delegate.first("products");
        // Two of the three ids load, and the unknown one is listed as invalid.
        assertEquals(2, products.products.size());
        assertEquals(Collections.singletonList("standin.unknown"), products.invalidProductIdentifiers);

        // While the store is still unpaid, the same RESULT_OK answer ends as a cancel.
        buyThroughTheScreen("standin.coins");
        BillingTestSupport.await(() -> delegate.has("cancelled"));
        assertEquals("standin.coins", ((BankPurchaseResult) delegate.first("cancelled")).getProductId());

        // With both switches on, the store reports a payment and the server validates it.
        StandInStore.paid = true;
        CoreRoutes.setValidationPaid(true);
        buyThroughTheScreen("standin.coins");
        BillingTestSupport.await(() -> delegate.has("success"));
        BankPurchaseResult paid = delegate.first("success");
        assertEquals("standin.coins", paid.getProductId());
        assertEquals("payload-1", paid.getDeveloperPayload());
        // The transaction id comes from the store's purchase, which starts with "standin-".
        assertTrue(paid.getTransaction().getTransactionId().startsWith("standin-"));
        // The receipt sent for validation carries price 0.99 and currency USD for the product.
        JSONObject product = BillingTestSupport.lastReceipt(server).getJSONObject("product");
        assertEquals(0.99, product.getDouble("price"), 1e-9);
        assertEquals("USD", product.getString("localeIdentifier"));
    }
}
