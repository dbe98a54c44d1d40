package games.my.mrgs.billing.internal.mygames;

import android.os.Bundle;

import games.my.mrgs.MRGSLog;

import org.json.JSONObject;

/**
 * Turns the payment page's answer ({"status": "successfulPurchase" or "failedPurchase", "detail",
 * and the page's transaction id when paid}) into the purchase data that MyGamesPurchaseItem reads.
 */
final class PurchaseDataParser {

    private PurchaseDataParser() {
    }

    static String createPurchaseData(Bundle productData, String jsResult) {
        try {
            JSONObject answer = new JSONObject(jsResult);
            JSONObject purchase = new JSONObject();
            purchase.put("productId", productData.getString("product_id"));
            purchase.put("state", "successfulPurchase".equals(answer.optString("status")) ? 1 : 0);
            purchase.put("transactionId", answer.optString("transactionId"));
            purchase.put("rawPurchaseResult", jsResult);
            return purchase.toString();
        } catch (Exception e) {
            MRGSLog.error("PurchaseDataParser couldn't read the payment answer: " + jsResult, e);
            return null;
        }
    }
}
