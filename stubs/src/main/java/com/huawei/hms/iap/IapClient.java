/*
 * Stand-in for the Huawei HMS IAP library's IapClient (com.huawei.hms.iap, with its entities, its
 * tasks under com.huawei.hmf.tasks and Status under com.huawei.hms.support.api.client), which can't
 * be had here. It does the store's work for the calls the SDK makes: the environment is ready,
 * product info comes from the small catalogue in standin/store-catalogue.json for the requested ids
 * of the requested price type (0 consumable, 1 non-consumable, 2 subscription; other ids are left
 * out), and a purchase intent for a catalogue product succeeds with a Status whose resolution intent
 * stands for HMS's payment screen. That screen isn't there: the intent already carries the answer
 * the screen gives (extras "returnCode", and when paid "inAppPurchaseData" and
 * "inAppPurchaseDataSignature"), and whoever plays the screen (a test) hands that intent back to the
 * activity as its result data. The answer is UNPAID (return code 60000, the user cancelled) unless
 * test code has set standin.StandInStore.paid; a paid purchase stays owned until consumed
 * (consumables only). Unknown products fail with IapApiException 60001, consuming what isn't owned
 * with 60052. Task listeners run on the main looper, as the library delivers them.
 */
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.StandInStore;

public class IapClient {

    private static final String PAY_ACTION = "standin.huawei.iap.PAY";
    private static final int ORDER_STATE_SUCCESS = 0;
    private static final int ORDER_STATE_CANCEL = 60000;
    private static final int ORDER_STATE_PARAM_ERROR = 60001;
    private static final int ORDER_PRODUCT_NOT_OWNED = 60052;

    final Context appContext;
    private final List<JSONObject> owned = new ArrayList<>();

    IapClient(Context appContext) {
        this.appContext = appContext;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return new Task<>(new IsEnvReadyResult(), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        for (String productId : req.getProductIds()) {
            StandInStore.Item item = StandInStore.find(productId);
            if (item != null && priceTypeOf(item) == req.getPriceType()) {
                products.add(new ProductInfo(item, req.getPriceType()));
            }
        }
        return new Task<>(new ProductInfoResult(products), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        StandInStore.Item item = StandInStore.find(req.getProductId());
        if (item == null || priceTypeOf(item) != req.getPriceType()) {
            return failure(ORDER_STATE_PARAM_ERROR, "No such product: " + req.getProductId());
        }
        Intent screen = new Intent(PAY_ACTION);
        if (StandInStore.paid) {
            JSONObject purchase = purchaseJson(item, req.getDeveloperPayload());
            synchronized (owned) {
                owned.add(purchase);
            }
            screen.putExtra(IapClientHelper.RETURN_CODE, ORDER_STATE_SUCCESS)
                    .putExtra(PurchaseResultInfo.DATA, purchase.toString())
                    .putExtra(PurchaseResultInfo.SIGNATURE, "");
        } else {
            screen.putExtra(IapClientHelper.RETURN_CODE, ORDER_STATE_CANCEL);
        }
        return new Task<>(new PurchaseIntentResult(new Status(ORDER_STATE_SUCCESS, "success", screen)), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(IapClientHelper.parseRespCodeFromIntent(data),
                data == null ? null : data.getStringExtra(PurchaseResultInfo.DATA),
                data == null ? null : data.getStringExtra(PurchaseResultInfo.SIGNATURE));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> purchases = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        synchronized (owned) {
            for (JSONObject purchase : owned) {
                if (purchase.optInt("kind") == req.getPriceType()) {
                    purchases.add(purchase.toString());
                    signatures.add("");
                }
            }
        }
        return new Task<>(new OwnedPurchasesResult(purchases, signatures), null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        boolean consumed;
        synchronized (owned) {
            consumed = owned.removeIf(p -> p.optInt("kind") == 0
                    && p.optString("purchaseToken").equals(req.getPurchaseToken()));
        }
        return consumed ? new Task<>(new ConsumeOwnedPurchaseResult(), null)
                : failure(ORDER_PRODUCT_NOT_OWNED, "Not owned: " + req.getPurchaseToken());
    }

    private static <T> Task<T> failure(int code, String message) {
        return new Task<>(null, new IapApiException(new Status(code, message, null)));
    }

    private static int priceTypeOf(StandInStore.Item item) {
        return item.isConsumable() ? 0 : item.isSubscription() ? 2 : 1;
    }

    private static JSONObject purchaseJson(StandInStore.Item item, String developerPayload) {
        try {
            return new JSONObject()
                    .put("productId", item.id)
                    .put("kind", priceTypeOf(item))
                    .put("orderId", StandInStore.newOrderId())
                    .put("purchaseToken", StandInStore.newOrderId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
