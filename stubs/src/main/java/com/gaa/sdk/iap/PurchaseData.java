/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A paid purchase (purchase state 0). The stand-in store signs nothing, so its signature is empty. */
public class PurchaseData {

    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String developerPayload;
    private final int quantity;
    private final boolean acknowledged;

    PurchaseData(String orderId, String productId, long purchaseTime, String developerPayload, int quantity,
            boolean acknowledged) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.quantity = quantity;
        this.acknowledged = acknowledged;
    }

    PurchaseData acknowledged() {
        return new PurchaseData(orderId, productId, purchaseTime, developerPayload, quantity, true);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getSignature() {
        return "";
    }

    /**
     * Builds the JSON anew from this object's fields on every call, unlike the library, which
     * hands back the purchase's JSON exactly as the store sent it.
     */
    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", productId)
                    .put("purchaseTime", purchaseTime)
                    .put("developerPayload", developerPayload)
                    .put("purchaseState", 0)
                    .put("quantity", quantity)
                    .put("acknowledgeState", acknowledged ? 1 : 0)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
