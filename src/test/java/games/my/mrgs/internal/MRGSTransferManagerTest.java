package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSupport;
import games.my.mrgs.utils.MRGSJson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {

    private StandInServer server;
    private final List<Object[]> finished = new CopyOnWriteArrayList<>();
    private final List<Object[]> failed = new CopyOnWriteArrayList<>();
    private CountDownLatch replies;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetService();
        server = TestSupport.pointAtStandIn();
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("tm-app", "secret", MRGSPlatform.ANDROID));
    }

    private void register(String action, int expectedReplies) {
        replies = new CountDownLatch(expectedReplies);
        MRGServiceImpl.getInstance().registerTransferManagerDelegate(action, new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFailed(MRGSMap request, String errorText, MRGSMap params) {
                failed.add(new Object[]{request, errorText, params});
                replies.countDown();
            }

            @Override
            public void uploadFinished(String data, MRGSMap request) {
                finished.add(new Object[]{data, request});
                replies.countDown();
            }
        });
    }

    @Test
    public void receiptIsAnsweredAndHandedToItsDelegate() throws Exception {
        register("BankCheckReceipt", 1);
        MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);
        receipt.setGooglePurchaseInfo("{\"productId\":\"gems\"}", "{\"orderId\":\"o1\"}", "sig");
        receipt.setProductSku("gems").setTransactionId("t1");
        MRGSTransferManager.addToSendingBuffer(receipt);

        assertTrue(replies.await(10, TimeUnit.SECONDS));
        MRGSMap reply = MRGSJson.mapWithString((String) finished.get(0)[0]);
        assertEquals("BankCheckReceipt", reply.valueForKey("action"));
        assertEquals("gems", reply.valueForKey("sq"));
        assertEquals("purchase is not paid", reply.valueForKey("errorText"));
        MRGSMap request = (MRGSMap) finished.get(0)[1];
        assertEquals("{\"productId\":\"gems\"}", request.getFromPath("SENDING_PARAMS", "GOOGLE_ITEM"));
        // a request another test left waiting in the buffer goes first, with this one
        StandInServer.Request received = server.received("/transfer").stream()
                .filter(r -> "BankCheckReceipt".equals(r.query.get("action")) && "tm-app".equals(r.query.get("appId")))
                .findFirst().get();
        assertEquals("t1", MRGSJson.mapWithString(received.body).valueForKey("transactionId"));
    }

    @Test
    public void failedRequestGoesToUploadFailedWrapped() throws Exception {
        register("NoSuchAction", 1);
        MRGSMap request = request("NoSuchAction", true);
        MRGSTransferManager.addToSendingBuffer(request);

        assertTrue(replies.await(10, TimeUnit.SECONDS));
        MRGSMap wrapper = (MRGSMap) failed.get(0)[0];
        assertSame(request, wrapper.valueForKey("params"));
        assertTrue((String) failed.get(0)[1], ((String) failed.get(0)[1]).startsWith("[400]"));
        assertSame(request, failed.get(0)[2]);
    }

    @Test
    public void bufferedRequestGoesWithTheNextUrgentOne() throws Exception {
        register("BankFinishReceipt", 2);
        MRGSMap waiting = request("BankFinishReceipt", false);
        MRGSMap urgent = request("BankFinishReceipt", true);
        MRGSTransferManager.addToSendingBuffer(waiting);
        MRGSTransferManager.addToSendingBuffer(urgent);

        // well before the buffer's own delay
        assertTrue(replies.await(5, TimeUnit.SECONDS));
        assertSame(waiting, finished.get(0)[1]);
        assertSame(urgent, finished.get(1)[1]);
    }

    private static MRGSMap request(String action, boolean sendNow) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", new MRGSMap("transactionId", "t2"));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", sendNow));
        return request;
    }
}
