/*
 * Stand-in for the Samsung IAP library's IapHelper (com.samsung.android.sdk.iap.lib), which can't be
 * had here. It does the store's work for the calls the SDK makes: product details come from the
 * small catalogue in standin/store-catalogue.json (ids not in it are left out), payments answer
 * UNPAID (error 1, the user cancelled) unless test code has set standin.StandInStore.paid, the owned
 * list holds only paid items not yet consumed, and consuming removes them. In
 * OPERATION_MODE_TEST_FAILURE every call answers an error, as the library's failure test mode does.
 * Answers reach the listeners on the main looper, as the library delivers them.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StandInStore;

public class IapHelper {

    private static final int ERROR_NONE = 0;
    private static final int PAYMENT_CANCELED = 1;
    private static final int ERROR_COMMON = -1002;

    private static IapHelper instance;

    private final Context appContext;
    private final List<OwnedProductVo> owned = new ArrayList<>();
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper(Context appContext) {
        this.appContext = appContext;
    }

    /** One helper per application, as the library keeps it. */
    public static synchronized IapHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new IapHelper(appContext);
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** productIds: comma-separated ids, or "" for every product. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        List<String> ids = Arrays.asList(productIds.split(","));
        ArrayList<ProductVo> products = new ArrayList<>();
        for (StandInStore.Item item : StandInStore.all()) {
            if (productIds.isEmpty() || ids.contains(item.id)) {
                products.add(new ProductVo(item));
            }
        }
        ErrorVo error = answer();
        StandInStore.post(() -> listener.onGetProducts(error,
                error.getErrorCode() == ERROR_NONE ? products : new ArrayList<>()));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
            OnPaymentListener listener) {
        StandInStore.Item item = StandInStore.find(itemId);
        ErrorVo error = answer();
        if (error.getErrorCode() != ERROR_NONE || item == null) {
            ErrorVo failure = item == null ? new ErrorVo(ERROR_COMMON, "Item not found: " + itemId) : error;
            StandInStore.post(() -> listener.onPayment(failure, null));
        } else if (!StandInStore.paid) {
            StandInStore.post(() -> listener.onPayment(new ErrorVo(PAYMENT_CANCELED, "Payment canceled"), null));
        } else {
            String purchaseId = StandInStore.newOrderId();
            String paymentId = StandInStore.newOrderId();
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            synchronized (owned) {
                owned.add(new OwnedProductVo(item, purchaseId, paymentId, passThroughParam, date));
            }
            PurchaseVo purchase = new PurchaseVo(purchaseId, paymentId, date);
            StandInStore.post(() -> listener.onPayment(error, purchase));
        }
    }

    /** productType: "all", "item" or "subscription". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> items = new ArrayList<>();
        synchronized (owned) {
            for (OwnedProductVo product : owned) {
                if ("all".equals(productType) || product.getType().equals(productType)) {
                    items.add(product);
                }
            }
        }
        ErrorVo error = answer();
        StandInStore.post(() -> listener.onGetOwnedProducts(error,
                error.getErrorCode() == ERROR_NONE ? items : new ArrayList<>()));
    }

    /** purchaseIds: comma-separated purchase ids of owned consumable items. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        ErrorVo error = answer();
        if (error.getErrorCode() == ERROR_NONE) {
            for (String purchaseId : purchaseIds.split(",")) {
                boolean found;
                synchronized (owned) {
                    found = owned.removeIf(p -> p.getPurchaseId().equals(purchaseId) && p.getIsConsumable());
                }
                consumed.add(new ConsumeVo(purchaseId, found));
            }
        }
        StandInStore.post(() -> listener.onConsumePurchasedItems(error, consumed));
    }

    private ErrorVo answer() {
        return mode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE
                ? new ErrorVo(ERROR_COMMON, "OPERATION_MODE_TEST_FAILURE")
                : new ErrorVo(ERROR_NONE, "");
    }
}
