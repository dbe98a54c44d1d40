package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.CoreRoutes;
import standin.StandInServer;
import standin.StandInStore;

/** Test helper: starts the service as a new app would, with billing not yet set up. */
final class BillingTestSupport {

    private BillingTestSupport() {
    }

    /** No remote config yet, so the store follows the platform and the first-run billing version. */
    static StandInServer start(MRGServiceParams params) throws Exception {
        return start(params, null);
    }

    /** With the remote config a previous launch fetched and kept (null: none), and the module params. */
    static StandInServer start(MRGServiceParams params, String remoteConfig, MRGSModuleParams... moduleParams) throws Exception {
        TestSupport.resetService();
        StandInServer server = TestSupport.pointAtStandIn();
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(new NotInitializedBilling());
        Field context = MRGServiceImpl.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(MRGServiceImpl.getInstance(), RuntimeEnvironment.getApplication());
        MRGS.setUserDefaults("MRGSRemoteConfig.latestConfig", remoteConfig == null ? "" : remoteConfig);
        context.set(MRGServiceImpl.getInstance(), null);
        MRGService.service(RuntimeEnvironment.getApplication(), params, moduleParams);
        return server;
    }

    /**
     * Waits for the transfer manager to send what the test queued, then forgets what the stand-in
     * server received, so that later tests see only their own requests.
     */
    static void finish(StandInServer server) throws Exception {
        Field sender = MRGSTransferManager.class.getDeclaredField("sender");
        sender.setAccessible(true);
        ((ExecutorService) sender.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        server.clear();
    }

    /** The body of the last BankCheckReceipt the stand-in server received. */
    static JSONObject lastReceipt(StandInServer server) throws JSONException {
        return new JSONObject(server.received("/transfer").stream()
                .filter(r -> "BankCheckReceipt".equals(r.query.get("action"))).reduce((a, b) -> b).get().body);
    }

    /** Runs the main looper until the condition holds (background work may take a while). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Buys standin.coins twice: unpaid, so the user cancels; then paid in the store and by the server. */
    static void buyUnpaidThenPaid(MRGSBilling billing, Delegate delegate) throws InterruptedException {
        billing.buyItem("standin.coins", "payload-1");
        await(() -> delegate.has("cancelled"));
        assertEquals("standin.coins", ((BankPurchaseResult) delegate.first("cancelled")).getProductId());

        StandInStore.paid = true;
        CoreRoutes.setValidationPaid(true);
        billing.buyItem("standin.coins", "payload-2");
        await(() -> delegate.has("success"));
        BankPurchaseResult paid = delegate.first("success");
        assertEquals("standin.coins", paid.getProductId());
        assertEquals("payload-2", paid.getDeveloperPayload());
        assertTrue(paid.getTransaction().getTransactionId().startsWith("standin-"));
    }

    /** Records each delegate call as its name and argument. */
    static final class Delegate implements MRGSBillingDelegate {
        final List<Object[]> calls = new ArrayList<>();

        private void add(String name, Object arg) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            calls.add(new Object[]{name, arg});
        }

        /** The argument of the first call of that name, or null. */
        @SuppressWarnings("unchecked")
        <T> T first(String name) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return (T) call[1];
                }
            }
            return null;
        }

        boolean has(String name) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            add("products", response);
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            add("productsError", response);
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            add("success", result);
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            add("failed", result);
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            add("pending", result);
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            add("cancelled", result);
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            add("restored", null);
        }
    }
}
