/*
 * Stand-in for the ONE store IAP library's PurchaseClient (com.gaa.sdk), which can't be had here.
 * It does the store's work for the calls the SDK makes: connecting answers OK (signed in, services
 * up to date), product details come from the small catalogue in standin/store-catalogue.json (ids
 * not in it are left out), purchases answer UNPAID (code 1, the user cancelled) unless test code has
 * set standin.StandInStore.paid, the purchase lists hold only paid purchases not yet consumed, and
 * consuming or acknowledging changes them. Calls made while not connected answer code 2. Answers
 * reach the listeners on the main looper, as the library delivers them.
 */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInStore;

public class PurchaseClient {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<PurchaseData> owned = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The library binds to the store's service. Here nothing is bound, and ready only turns true
     * on the main looper just before success is reported.
     */
    public void startConnection(PurchaseClientStateListener listener) {
        StandInStore.post(() -> {
            ready = true;
            listener.onSetupFinished(new IapResult(RESULT_OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The library opens the store's payment screen for the user. This starts no activity and
     * decides the answer at once from the connection, the catalogue and StandInStore.paid.
     */
    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        StandInStore.Item item = StandInStore.find(params.productId);
        IapResult result;
        List<PurchaseData> purchases = null;
        if (!ready) {
            result = notConnected();
        } else if (item == null) {
            result = new IapResult(RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + params.productId);
        } else if (!StandInStore.paid) {
            result = new IapResult(RESULT_USER_CANCELED, "User canceled");
        } else {
            PurchaseData purchase = new PurchaseData(StandInStore.newOrderId(), item.id,
                    System.currentTimeMillis(), params.developerPayload, params.quantity, false);
            owned.add(purchase);
            purchases = Collections.singletonList(purchase);
            result = new IapResult(RESULT_OK, "");
        }
        List<PurchaseData> answer = purchases;
        StandInStore.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, answer));
    }

    /** The store's subscription screen isn't there; nothing is shown. */
    public void launchManageSubscription(Activity activity, SubscriptionParams params) {
    }

    /**
     * The store code is the fixed "standin" rather than a real store's code, and it is empty when
     * not connected.
     */
    public void getStoreInfoAsync(StoreInfoListener listener) {
        IapResult result = ready ? new IapResult(RESULT_OK, "") : notConnected();
        String storeCode = ready ? "standin" : "";
        StandInStore.post(() -> listener.onStoreInfoResponse(result, storeCode));
    }

    /** The store's services are installed and up to date. */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener listener) {
        StandInStore.post(() -> listener.onResponse(new IapResult(RESULT_OK, "")));
    }

    /** productType: "inapp" or "subscription". */
    public void queryPurchasesAsync(String productType, QueryPurchasesListener listener) {
        List<PurchaseData> purchases = new ArrayList<>();
        synchronized (owned) {
            for (PurchaseData purchase : owned) {
                if (ready && productType.equals(typeOf(StandInStore.find(purchase.getProductId())))) {
                    purchases.add(purchase);
                }
            }
        }
        IapResult result = ready ? new IapResult(RESULT_OK, "") : notConnected();
        StandInStore.post(() -> listener.onPurchasesResponse(result, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener listener) {
        PurchaseData purchase = params.purchaseData;
        IapResult result;
        if (!ready) {
            result = notConnected();
        } else if (owned.removeIf(p -> p.getOrderId().equals(purchase.getOrderId()))) {
            result = new IapResult(RESULT_OK, "");
        } else {
            result = new IapResult(RESULT_ITEM_NOT_OWNED, "Item not owned");
        }
        StandInStore.post(() -> listener.onConsumeResponse(result, purchase));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener listener) {
        PurchaseData answer = params.purchaseData;
        IapResult result = notConnected();
        if (ready) {
            result = new IapResult(RESULT_ITEM_NOT_OWNED, "Item not owned");
            synchronized (owned) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getOrderId().equals(answer.getOrderId())) {
                        answer = owned.get(i).acknowledged();
                        owned.set(i, answer);
                        result = new IapResult(RESULT_OK, "");
                    }
                }
            }
        }
        IapResult answerResult = result;
        PurchaseData answerData = answer;
        StandInStore.post(() -> listener.onAcknowledgeResponse(answerResult, answerData));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener listener) {
        List<ProductDetail> details = new ArrayList<>();
        for (String productId : params.productIdList) {
            StandInStore.Item item = StandInStore.find(productId);
            if (ready && item != null && ("all".equals(params.productType) || params.productType.equals(typeOf(item)))) {
                details.add(new ProductDetail(item, typeOf(item)));
            }
        }
        IapResult result = ready ? new IapResult(RESULT_OK, "") : notConnected();
        StandInStore.post(() -> listener.onProductDetailsResponse(result, details));
    }

    private static String typeOf(StandInStore.Item item) {
        return item.isSubscription() ? "subscription" : "inapp";
    }

    private static IapResult notConnected() {
        return new IapResult(RESULT_SERVICE_UNAVAILABLE, "Service not connected");
    }
}
