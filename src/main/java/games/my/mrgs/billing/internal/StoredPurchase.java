/*
 * Parses one purchase JSON from the cloud store into read-only fields and keeps the original
 * object as well. Only productID and paymentID are required. The purchase type is the one mutable
 * field: it is set after parsing and appears only in toString.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the Facebook cloud store holds for the player, read from its JSON (productID,
 * paymentID, purchaseToken, purchaseTime in seconds, signedRequest, developerPayload, isConsumed,
 * purchasePrice {amount, currency}).
 */
public final class StoredPurchase {

    /**
     * This is the JSON object itself, not a copy, so later edits to it show through
     * getOriginalPurchase.
     */
    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final String purchaseToken;
    private final String signedRequest;
    private final String developerPayload;
    private final long purchaseTime;
    private final String price;
    private final String currency;
    private final boolean consumed;
    private String purchaseType;

    private StoredPurchase(JSONObject json) throws JSONException {
        originalPurchase = json;
        // getString throws JSONException when productID or paymentID is missing, so fromJson fails
        // for such a record; the other fields fall back to defaults.
        sku = json.getString("productID");
        paymentId = json.getString("paymentID");
        purchaseToken = json.optString("purchaseToken");
        signedRequest = json.optString("signedRequest");
        developerPayload = json.optString("developerPayload");
        // Converts seconds to milliseconds, e.g. 1500 becomes 1500000; a missing time gives 0.
        purchaseTime = json.optLong("purchaseTime") * 1000;
        // optBoolean gives false when isConsumed is missing.
        consumed = json.optBoolean("isConsumed");
        // Price and currency become empty strings when purchasePrice is absent or is not an
        // object.
        JSONObject purchasePrice = json.optJSONObject("purchasePrice");
        price = purchasePrice != null ? purchasePrice.optString("amount") : "";
        currency = purchasePrice != null ? purchasePrice.optString("currency") : "";
    }

    public static StoredPurchase fromJson(JSONObject json) throws JSONException {
        return new StoredPurchase(json);
    }

    public String getSku() {
        return sku;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignedRequest() {
        return signedRequest;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    @Override
    public String toString() {
        return "StoredPurchase[sku=" + sku + ", paymentId=" + paymentId + ", type=" + purchaseType + ", consumed=" + consumed + "]";
    }
}
