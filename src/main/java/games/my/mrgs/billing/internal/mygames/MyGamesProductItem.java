/*
 * Reads one store product from its JSON text and keeps that text for getRawDetails and toString.
 * Only productId is required: without it the constructor throws JSONException, and no item exists.
 * Every other field falls back to optString's empty string or optLong's 0. getSku and getProductId
 * return the same value.
 */
package games.my.mrgs.billing.internal.mygames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the MyGames store, as its products answer lists it (productId, title, description,
 * price, priceMicros, currency, marketUrl: the payment page).
 */
public final class MyGamesProductItem {

    private final String rawDetails;
    private final String productId;
    private final String title;
    private final String description;
    private final String price;
    private final long priceMicros;
    private final String currency;
    private final String marketUrl;

    public MyGamesProductItem(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        rawDetails = json;
        // getString throws when productId is absent, so parsing stops here before any other field
        // is read.
        productId = object.getString("productId");
        title = object.optString("title");
        description = object.optString("description");
        price = object.optString("price");
        // A product without priceMicros reads as 0 rather than failing, so 0 can mean either a
        // free item or a missing price.
        priceMicros = object.optLong("priceMicros");
        currency = object.optString("currency");
        marketUrl = object.optString("marketUrl");
    }

    public String getRawDetails() {
        return rawDetails;
    }

    public String getSku() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    @Override
    public String toString() {
        return "MyGamesProductItem[" + rawDetails + "]";
    }
}
