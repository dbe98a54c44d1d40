package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;

import org.robolectric.RuntimeEnvironment;

/**
 * The example's billing part, under Robolectric: the store the service picked, a products request
 * and what the delegate hears. The Play Store isn't there, so the store answers with its error.
 * It starts the service (pointed at the stand-in server) unless something already did.
 */
public final class BillingExample {

    private BillingExample() {
    }

    public static void run() throws Exception {
        // Skips a second start when an earlier part already initialized the service.
        if (!MRGService.getInstance().isInitialized()) {
            TestSupport.pointAtStandIn();
            MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("123", "app-secret", MRGSPlatform.ANDROID));
        }
        MRGSUsers.getInstance().setUserId("example-user");
        MRGSBilling billing = MRGSBilling.getInstance();
        System.out.println("billing store: " + billing.getBillingName());

        // A one-element array, because the anonymous delegate cannot assign a captured local
        // variable.
        final boolean[] answered = {false};
        billing.setDelegate(new MRGSBillingDelegate() {
            @Override
            public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
                System.out.println("delegate: products " + response);
                answered[0] = true;
            }

            @Override
            public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
                System.out.println("delegate: products error " + response);
                answered[0] = true;
            }

            @Override
            public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                System.out.println("delegate: purchased " + result);
            }

            @Override
            public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                System.out.println("delegate: purchase failed " + result);
            }

            @Override
            public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                System.out.println("delegate: purchase pending " + result);
            }

            @Override
            public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
                System.out.println("delegate: purchase cancelled " + result);
            }

            @Override
            public void onTransactionsRestoreCompleted() {
                System.out.println("delegate: restore completed");
            }
        });

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Each entry pairs a product id with a type string.
        request.add("example.gems", "cons");
        request.add("example.vip", "subs");
        System.out.println("requesting products: " + request);
        billing.requestProductsInfo(request);
        // The loop ends on either products callback or after 10 seconds, whichever comes first.
        // Idling the main looper lets delegate calls posted there run on this thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!answered[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The availability check runs after the request has been answered or has timed out.
        System.out.println("store available: " + billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }
}
