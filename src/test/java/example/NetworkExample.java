/*
 * Reports each step on standard output and asserts nothing. It polls until MRGSRemoteConfig holds
 * a config or ten seconds pass, then prints a billing flag and an ironSource flag from it. Next it
 * registers a transfer-manager delegate under "BankCheckReceipt", queues a receipt and blocks on a
 * latch that either delegate callback releases. Last, it lists what the StandInServer recorded on
 * its "/transfer" path.
 */
package example;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The example's network part, under Robolectric: the SDK pointed at the stand-in server, the
 * remote config arriving at service start, and a receipt going through the transfer manager.
 * It starts the service itself, so it runs before anything else starts it.
 */
public final class NetworkExample {

    /**
     * There are no instances: the private constructor leaves the static run as the only entry
     * point.
     */
    private NetworkExample() {
    }

    /**
     * Only interrupted waits throw. A missing config or an unanswered receipt is printed as false.
     */
    public static void run() throws Exception {
        // This has to run before MRGService.service, so that the service starts with the host that
        // pointAtStandIn wrote into the user defaults.
        StandInServer server = TestSupport.pointAtStandIn();
        System.out.println("stand-in server: " + server.host());
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("123", "app-secret", MRGSPlatform.ANDROID));

        // The loop polls every 20 ms for up to 10 000 ms, because the config can still be null
        // right after the service starts.
        long deadline = System.currentTimeMillis() + 10_000;
        while (MRGSRemoteConfig.getInstance().getLatestConfig() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The config is read again after the loop. Null here means the deadline passed, and the
        // detail lines are skipped.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        System.out.println("remote config arrived: " + (config != null));
        if (config != null) {
            System.out.println("  new billing available: " + config.isNewBillingAvailable());
            System.out.println("  ironSource load while show: " + config.getIronSourceAdapterConfig().isLoadWhileShow());
        }

        // The count is one, so whichever callback fires first releases the await; a later
        // countDown at zero has no effect.
        CountDownLatch answered = new CountDownLatch(1);
        // The delegate is registered before the receipt is queued, under the same name as the
        // request class, so the answer has somewhere to go.
        MRGServiceImpl.getInstance().registerTransferManagerDelegate("BankCheckReceipt",
                new MRGSTransferManager.MRGSTransferManagerDelegate() {
                    @Override
                    public void uploadFailed(MRGSMap request, String errorText, MRGSMap params) {
                        System.out.println("transfer manager: upload failed: " + errorText);
                        answered.countDown();
                    }

                    @Override
                    public void uploadFinished(String data, MRGSMap request) {
                        System.out.println("transfer manager: server answered " + data);
                        answered.countDown();
                    }
                });
        MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);
        receipt.setPrice(0.99, "USD");
        receipt.setProductSku("example.gems").setTransactionId("example-transaction").setQuantity(1).setBilling("google");
        // build() is called only to print the request's content; the object that is queued is the
        // receipt itself.
        System.out.println("transfer manager: sending " + receipt.build());
        // Queuing does not send right away, which is why the latch wait follows.
        MRGSTransferManager.addToSendingBuffer(receipt);
        // await returns false if 10 seconds pass with no callback, and that result is printed
        // rather than thrown.
        System.out.println("answered: " + answered.await(10, TimeUnit.SECONDS));
        // Each request recorded on /transfer is listed, whether or not a callback came.
        for (StandInServer.Request request : server.received("/transfer")) {
            System.out.println("stand-in received: " + request.method + " " + request.path + " " + request.query + " " + request.body);
        }
    }
}
