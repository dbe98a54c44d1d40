/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInStore;

/** A catalogue product; type is "inapp" or "subscription", price a plain number such as "0.99". */
public class ProductDetail {

    private final StandInStore.Item item;
    private final String type;

    ProductDetail(StandInStore.Item item, String type) {
        this.item = item;
        this.type = type;
    }

    public String getProductId() {
        return item.id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return item.title;
    }

    public String getPrice() {
        return item.price;
    }

    public String getPriceAmountMicros() {
        return String.valueOf(item.priceMicros());
    }

    public String getPriceCurrencyCode() {
        return item.currency;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("productId", item.id)
                    .put("type", type)
                    .put("title", item.title)
                    .put("price", item.price)
                    .put("priceAmountMicros", getPriceAmountMicros())
                    .put("priceCurrencyCode", item.currency)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
