/* Stand-in for part of the Samsung IAP library, which can't be had here (see IapHelper). */
package com.samsung.android.sdk.iap.lib.vo;

import standin.StandInStore;

/** A paid product still owned; type is "item" or "subscription". */
public class OwnedProductVo {

    private final StandInStore.Item item;
    private final String purchaseId;
    private final String paymentId;
    private final String passThroughParam;
    private final String purchaseDate;

    public OwnedProductVo(StandInStore.Item item, String purchaseId, String paymentId, String passThroughParam,
            String purchaseDate) {
        this.item = item;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.passThroughParam = passThroughParam;
        this.purchaseDate = purchaseDate;
    }

    public String getItemId() {
        return item.id;
    }

    public String getType() {
        return item.isSubscription() ? "subscription" : "item";
    }

    public Boolean getIsConsumable() {
        return item.isConsumable();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getPurchaseDate() {
        return purchaseDate;
    }
}
