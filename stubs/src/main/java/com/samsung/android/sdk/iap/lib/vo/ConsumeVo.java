/* Stand-in for part of the Samsung IAP library, which can't be had here (see IapHelper). */
package com.samsung.android.sdk.iap.lib.vo;

/** The outcome of consuming one purchase: status 0 consumed, 1 no owned consumable with that id. */
public class ConsumeVo {

    private final String purchaseId;
    private final int statusCode;

    public ConsumeVo(String purchaseId, boolean consumed) {
        this.purchaseId = purchaseId;
        this.statusCode = consumed ? 0 : 1;
    }

    public String dump() {
        return "PurchaseId: " + purchaseId + ", StatusCode: " + statusCode;
    }
}
