/*
 * Builds a billing product from one catalogue JSON object and keeps the raw JSON both as text and
 * as a map; fromJson reads no type, so callers set it afterwards with setType.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the Facebook cloud catalogue, read from its JSON (productID, title, description,
 * price, priceCurrencyCode, priceAmount).
 */
public final class JsonProduct extends BillingProduct {

    private JsonProduct() {
    }

    public static JsonProduct fromJson(JSONObject json) throws JSONException {
        JsonProduct product = new JsonProduct();
        product.rawPurchaseInfo = json.toString();
        product.dictionary = MRGSJson.mapWithString(product.rawPurchaseInfo);
        // A missing productID throws JSONException and aborts the parse, while the optString
        // fields default to empty strings.
        product.sku = json.getString("productID");
        product.title = json.optString("title");
        product.description = json.optString("description");
        product.price = json.optString("price");
        product.currency = json.optString("priceCurrencyCode");
        if (json.has("priceAmount")) {
            // For example, a priceAmount of 0.99 gives micros "990000"; without priceAmount,
            // priceMicros is left unset.
            product.priceMicros = String.valueOf(Math.round(json.getDouble("priceAmount") * 1000000));
        }
        // The original price mirrors the current price.
        product.originalPrice = product.price;
        product.originalPriceMicros = product.priceMicros;
        return product;
    }

    public void setType(String type) {
        this.type = type;
    }
}
