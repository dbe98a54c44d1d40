/*
 * Reads a purchase from its JSON text. state and productId are required and throw JSONException
 * when they are absent. transactionId and rawPurchaseResult become empty strings when missing.
 */
package games.my.mrgs.billing.internal.mygames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the MyGames payment screen reported, in the form PurchaseDataParser writes.
 */
public final class MyGamesPurchaseItem {

    /** 0 unspecified, 1 purchased, 2 pending. */
    private final int state;
    private final String productId;
    private final String transactionId;
    private final String rawPurchaseResult;

    public MyGamesPurchaseItem(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // PurchaseDataParser writes 1 for a "successfulPurchase" status and 0 for anything else,
        // so data built by it never carries 2.
        state = object.getInt("state");
        productId = object.getString("productId");
        transactionId = object.optString("transactionId");
        rawPurchaseResult = object.optString("rawPurchaseResult");
    }

    public int getState() {
        return state;
    }

    public String getProductId() {
        return productId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }
}
