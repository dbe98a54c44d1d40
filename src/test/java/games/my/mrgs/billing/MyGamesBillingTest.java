/*
 * Tests the web store that MRGServiceParams selects through setBillingSubstitution, with
 * MyGamesRoutes installed on the local server. Those routes serve products, the payment page and
 * its answer. Products load from a form body that lists the ids. A purchase starts
 * MyGamesBillingActivity, whose WebView loads a pay URL carrying user, payload, device and a hash.
 * The test fetches that page itself, pulls out the answer the page would send, and calls the
 * activity's JavaScript interface "MRGSBilling" by reflection, as the page's script would. The
 * delegate then reports failed or success, and a page reporting invalid params ends the screen
 * with a result-code broadcast.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MyGamesRoutes;
import standin.StandInServer;

/** The MyGames web store through MRGSMyGamesBilling.getInstance(), against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {

    /**
     * Shared by every test. The static block sets the substitution before any start, so both
     * getInstance() calls answer "my-games".
     */
    private static final MRGServiceParams PARAMS = MRGServiceParams.init("mygames-app", "secret", MRGSPlatform.ANDROID);

    static {
        PARAMS.setBillingSubstitution(MRGSMyGamesBilling.BILLING_MY_GAMES);
    }

    private final BillingTestSupport.Delegate delegate = new BillingTestSupport.Delegate();
    private MRGSBilling billing;
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = BillingTestSupport.start(PARAMS);
        // The routes are added to the server that start returned, after the SDK has started.
        MyGamesRoutes.install(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.getInstance().setUserId("user-1");
        billing = MRGSMyGamesBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @Test
    public void productsLoadFromTheStore() throws Exception {
        assertEquals("my-games", billing.getBillingName());
        assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        loadProducts();

        BankProductsResponse response = delegate.first("products");
        assertEquals(List.of("standin.gone"), response.invalidProductIdentifiers);
        MRGSBillingProduct coins = billing.getProductInfo("standin.coins");
        // 0.99 is 990000 in micros, since micros are millionths.
        assertEquals("0.99", coins.getPrice());
        assertEquals("990000", coins.getPriceMicros());
        assertEquals("cons", coins.getType());
        assertNull(billing.getProductInfo("standin.gone"));
        List<StandInServer.Request> received = server.received(MyGamesRoutes.PRODUCTS);
        String form = received.get(received.size() - 1).body;
        // Both ids go into one form body as repeated productIds[] fields, in request order.
        assertTrue(form, form.contains("productIds[]=standin.coins&productIds[]=standin.gone"));
    }

    @Test
    public void purchaseOpensThePageAndComesBackUnpaid() throws Exception {
        // The SDK started again in the same process: only the latest service hears the screen.
        BillingTestSupport.start(PARAMS);
        // The delegate is set again so the latest service reports to it.
        billing.setDelegate(delegate);
        ActivityController<MyGamesBillingActivity> screen = openPaymentScreen();

        WebView webView = screen.get().findViewById(R.id.web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL is built from the server host and MyGamesRoutes.PAY, over https.
        assertTrue(url, url.startsWith("https://" + server.host() + MyGamesRoutes.PAY + "?"));
        assertTrue(url, url.contains("userId=user-1") && url.contains("developerPayload=payload-1") && url.contains("deviceId="));
        // A hash is appended, and no promo code is sent when none was given.
        assertTrue(url, url.contains("&hash=") && !url.contains("promocode="));
        assertEquals("Stand-in store", screen.get().getTitle().toString());
        // The page's "Pay" answer, through the JS interface as the page calls it; then the user closes.
        Matcher answer = Pattern.compile("var answer = (\\{.*\\});").matcher(fetch(url));
        assertTrue(answer.find());
        pageAnswers(webView, answer.group(1));
        // The user closes the screen through up navigation before its lifecycle is torn down.
        screen.get().onSupportNavigateUp();
        screen.pause().stop().destroy();

        BillingTestSupport.await(() -> delegate.has("failed"));
        // Runs the pending main-thread tasks before counting, so exactly one failure must remain
        // after all callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delegate.calls.stream().filter(c -> c[0].equals("failed")).count());
        BankPurchaseResult result = delegate.first("failed");
        assertEquals("standin.coins", result.productIdentifier);
        assertEquals("payload-1", result.developerPayload);
        // The error code is the one the unpaid answer maps to.
        assertEquals(5, result.error.getErrorCode());
    }

    @Test
    public void paidAnswerReachesTheDelegateAsPurchased() throws Exception {
        ActivityController<MyGamesBillingActivity> screen = openPaymentScreen();
        // Test code only: the answer a page gives once paid.
        pageAnswers(screen.get().findViewById(R.id.web_view), "{\"status\":\"successfulPurchase\",\"transactionId\":\"tx-1\"}");
        // The paid answer finishes the screen by itself, without any close by the user.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        BillingTestSupport.await(() -> delegate.has("success"));
        BankPurchaseResult result = delegate.first("success");
        assertEquals("standin.coins", result.productIdentifier);
        assertEquals("tx-1", result.getTransaction().getTransactionId());
        assertEquals("payload-1", result.developerPayload);
    }

    @Test
    public void invalidParamsFinishWithTheInvalidParamsResult() throws Exception {
        // The extras are built by hand under "product.data", the same key the started intent must
        // carry.
        Bundle data = new Bundle();
        data.putString("product_id", "standin.coins");
        // A market URL that doesn't name the product: the page finds the params invalid.
        data.putString("market_url", "https://" + server.host() + MyGamesRoutes.PAY);
        data.putString("app_id", "mygames-app");
        data.putString("user_id", "user-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGamesBillingActivity.class)
                .putExtra("product.data", data);
        ActivityController<MyGamesBillingActivity> screen = Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();

        WebView webView = screen.get().findViewById(R.id.web_view);
        // The page holds a url= value up to the next quote. Given to the WebViewClient, that URL
        // is intercepted (true) and the screen finishes.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(fetch(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(next.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next.group(1)));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // Exactly one broadcast goes out, carrying response_code 6; -1 would only show if the
        // extra were missing.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(6, sent.get(0).getIntExtra("response_code", -1));
        BillingTestSupport.await(() -> delegate.has("failed"));
        BankPurchaseResult result = delegate.first("failed");
        // The delegate gets the same code 6 as the broadcast.
        assertEquals(6, result.error.getErrorCode());
    }

    /**
     * Requests one known and one unknown id and blocks until the products answer arrives.
     */
    private void loadProducts() throws InterruptedException {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        request.add("standin.gone", "cons");
        billing.requestProductsInfo(request);
        BillingTestSupport.await(() -> delegate.has("products"));
    }

    /** Products loaded, then a purchase of coins: the payment screen the SDK opens. */
    private ActivityController<MyGamesBillingActivity> openPaymentScreen() throws InterruptedException {
        loadProducts();
        billing.buyItem("standin.coins", "payload-1");
        Intent[] started = new Intent[1];
        // Polls the started intents until the payment activity's intent appears, passing over the
        // others.
        BillingTestSupport.await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(MyGamesBillingActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // Builds the activity from that intent and runs it through setup() to resumed.
        return Robolectric.buildActivity(MyGamesBillingActivity.class, started[0]).setup();
    }

    /** What the page's script does: calls the screen's JS interface "MRGSBilling". */
    private static void pageAnswers(WebView webView, String json) throws Exception {
        // The method is looked up on the interface object's runtime class, and setAccessible lets
        // invoke succeed even if that class isn't public.
        Object js = shadowOf(webView).getJavascriptInterface("MRGSBilling");
        Method callback = js.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
        callback.setAccessible(true);
        callback.invoke(js, json);
    }

    /** The page as the WebView would get it from the stand-in store. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Statuses of 400 and up are read from the error stream, so a failing page still returns
        // its body.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
