/*
 * Defines the abstract billing API and a lazily created singleton, which is always a
 * BillingWrapper. It also adds two final helpers that talk to the backend. notifyMRGSAboutConsume
 * queues a BankFinishReceipt request on MRGSTransferManager. checkPromoCode validates its input
 * and sends an asynchronous request whose outcome reaches the listener through PromoCodeCallback.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public abstract class MRGSBilling {

    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_ONE_STORE = "onestore";
    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed wrapper.
     */
    private static volatile MRGSBilling instance;

    public static MRGSBilling getInstance() {
        if (instance == null) {
            synchronized (MRGSBilling.class) {
                // This second check inside the lock stops two threads that both passed the first
                // check from creating two wrappers.
                if (instance == null)
                    instance = new BillingWrapper();

            }

        }
        return instance;

    }

    public abstract void autoRestoreTransactions(boolean bAuto);

    public abstract void buyItem(String identifier);

    public abstract void buyItem(String identifier, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void restoreTransaction();

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String productId);

    /**
     * @param delegate - your implemented BillingDelegate
     */
    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * Loads actual products info from the store.
     *
     * @param request describes the products to load.
     */
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    /**
     * Interface definition for a callback to be invoked when the billing is available or not
     */
    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean isBillingAvailable);
    }

    /**
     * Sends a "BankFinishReceipt" request for the consumed purchase.
     */
    public final void notifyMRGSAboutConsume(String transactionIdentifier, String transactionId) {
        MRGSLog.function(true);
        // Both ids are required. On bad input the error is only logged and nothing is sent, and
        // the caller gets no failure signal.
        if (MRGSStringUtils.isEmpty(transactionIdentifier)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }
        // Builds the request map: "GET" holds the action name, "POST" holds the body fields, and
        // "SENDING_PARAMS" holds flags read by the transfer manager.
        MRGSMap requestParams = new MRGSMap();
        requestParams.put("GET", new MRGSMap("action", "BankFinishReceipt"));

        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionIdentifier", transactionIdentifier);
        postParams.put("transactionId", transactionId);
        postParams.put("platform", "Android");
        requestParams.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        requestParams.put("SENDING_PARAMS", sendingParams);

        // Only queues the request. No response or error from this send comes back to the caller of
        // this method.
        MRGSTransferManager.addToSendingBuffer(requestParams);
    }

    @SuppressWarnings("WeakerAccess")
    public final void checkPromoCode(String promocode, BiConsumer<Boolean, MRGSError> listener) {
        // A null listener is rejected before any work, because every outcome below is reported
        // through it.
        Preconditions.checkNotNull(listener, "Callback cannot be null");
        // Precondition failures are reported synchronously as FALSE with an InnerError (code 1)
        // error. No request is made in that case.
        if (!MRGService.getInstance().isInitialized()) {
            listener.accept(Boolean.FALSE, MRGSBillingError.innerError("MRGService is not initialized."));
            return;
        }
        if (MRGSStringUtils.isEmpty(promocode)) {
            listener.accept(Boolean.FALSE, MRGSBillingError.innerError("PromoCode cannot be null or empty"));
            return;
        }
        Callback callback = new PromoCodeCallback(listener);
        // Returns immediately, and the listener is called later by PromoCodeCallback.
        TransferManager.requestAsync(BillingUtils.createPromoCodeRequest(promocode), callback);
    }
}
