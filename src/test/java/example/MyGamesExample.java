package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.billing.BankProductsResponse;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MRGSMyGamesBilling;
import games.my.mrgs.billing.R;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MyGamesRoutes;
import standin.StandInServer;

/**
 * The example's MyGames web store part, under Robolectric: products from the stand-in store, then
 * a purchase that opens the payment screen, where the user taps "Pay" on the stand-in's page (which
 * takes no payment) and closes it; the delegate hears of the failed purchase.
 */
public final class MyGamesExample {

    private MyGamesExample() {
    }

    public static void run() throws Exception {
        StandInServer server = TestSupport.pointAtStandIn();
        MyGamesRoutes.install(server);
        MRGServiceParams params = MRGServiceParams.init("123", "app-secret", MRGSPlatform.ANDROID);
        // Set on the params before MRGService.service reads them, so the MyGames store is chosen.
        params.setBillingSubstitution(MRGSMyGamesBilling.BILLING_MY_GAMES);
        // Started here unless an earlier part started it.
        MRGService.service(RuntimeEnvironment.getApplication(), params);
        // The payment screen's start intent is read from this activity's shadow, so the activity
        // must exist before buyItem.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSBilling billing = MRGSMyGamesBilling.getInstance();
        System.out.println("MyGames store: " + billing.getBillingName());
        // An Object slot, because the callbacks deliver different types. The purchase callbacks
        // other than the failed one store prefixed strings, so the results can be told apart
        // later.
        final Object[] answer = new Object[1];
        billing.setDelegate(new MRGSBillingDelegate() {
            @Override
            public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
                answer[0] = response;
            }

            @Override
            public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
                answer[0] = response;
            }

            @Override
            public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                answer[0] = "paid: " + result;
            }

            @Override
            public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                answer[0] = result;
            }

            @Override
            public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                answer[0] = "pending: " + result;
            }

            @Override
            public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                answer[0] = "cancelled: " + result;
            }

            @Override
            public void onTransactionsRestoreCompleted() {
            }
        });

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("standin.coins", "cons");
        request.add("standin.no_ads", "noncons");
        // The response separates the products found from the ids the store doesn't know, which are
        // printed below.
        request.add("standin.unknown", "cons");
        billing.requestProductsInfo(request);
        await(() -> answer[0] != null);
        // Cast to the concrete response class to reach its public fields error, products and
        // invalidProductIdentifiers.
        BankProductsResponse products = (BankProductsResponse) answer[0];
        System.out.println("products error: " + products.error);
        for (MRGSBillingProduct product : products.products) {
            System.out.println("  product " + product.getSku() + ": " + product.getTitle() + ", "
                    + product.getPrice() + " " + product.getCurrency());
        }
        System.out.println("  not in the store: " + products.invalidProductIdentifiers);

        answer[0] = null;
        billing.buyItem("standin.coins", "order-7");
        Intent[] started = new Intent[1];
        // Each poll pops one started intent and keeps it only if it targets the payment activity.
        // The wait also ends if a delegate callback arrives first, for example a purchase that
        // fails before any screen opens.
        await(() -> {
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null && MyGamesBillingActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null || answer[0] != null;
        });
        if (started[0] == null) {
            System.out.println("payment screen not opened: " + answer[0]);
            return;
        }
        ActivityController<MyGamesBillingActivity> screen = Robolectric.buildActivity(MyGamesBillingActivity.class, started[0]).setup();
        System.out.println("payment screen opened: " + screen.get().getTitle());
        WebView webView = screen.get().findViewById(R.id.web_view);
        // The shadow records the last URL the screen loaded into its WebView; that page is fetched
        // directly below.
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("  page: " + url);

        // The WebView runs no JS here: the page is loaded from the stand-in, and its "Pay" answer is
        // handed to the screen's JS interface as the page would.
        Matcher pay = Pattern.compile("var answer = (\\{.*\\});").matcher(fetch(url));
        // group(1) is the braces-delimited object from the page's script; the greedy match runs to
        // the last "});" on that line. With no match, no answer is passed and the screen is just
        // closed.
        if (pay.find()) {
            System.out.println("  the user taps Pay; the page answers " + pay.group(1));
            // Looks up the object the screen registered under the name "MRGSBilling" and calls its
            // callback reflectively, since its class isn't visible here; setAccessible permits the
            // call even if that class isn't public.
            Object js = shadowOf(webView).getJavascriptInterface("MRGSBilling");
            Method callback = js.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
            callback.setAccessible(true);
            callback.invoke(js, pay.group(1));
        }
        System.out.println("  the user closes the screen");
        // Navigating up is the user's close action; the lifecycle is then run to destroy.
        screen.get().onSupportNavigateUp();
        screen.pause().stop().destroy();

        await(() -> answer[0] != null);
        // Only the failed-purchase callback stores the result object itself, so a
        // BankPurchaseResult here means the purchase failed.
        if (answer[0] instanceof BankPurchaseResult) {
            BankPurchaseResult result = (BankPurchaseResult) answer[0];
            System.out.println("purchase failed: " + result.productIdentifier + ", payload "
                    + result.developerPayload + ", " + result.error);
        } else {
            System.out.println("purchase: " + answer[0]);
        }
    }

    /**
     * Reads the error stream for status codes of 400 and above, so a failing page still yields its
     * body text, decoded as UTF-8.
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 10 ms each round. It returns
     * quietly on timeout, so callers check the state themselves.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
