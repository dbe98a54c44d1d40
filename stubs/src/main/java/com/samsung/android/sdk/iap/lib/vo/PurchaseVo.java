/* Stand-in for part of the Samsung IAP library, which can't be had here (see IapHelper). */
package com.samsung.android.sdk.iap.lib.vo;

/** A paid purchase. */
public class PurchaseVo {

    private final String purchaseId;
    private final String paymentId;
    private final String purchaseDate;

    public PurchaseVo(String purchaseId, String paymentId, String purchaseDate) {
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /** The stand-in store has no receipt-verification address of its own. */
    public String getVerifyUrl() {
        return "";
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public String getPurchaseDate() {
        return purchaseDate;
    }
}
