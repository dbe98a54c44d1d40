/*
 * A plain product record that billing implementations fill field by field. It holds store details
 * such as title, display prices and micros prices, and after a purchase the token, payload,
 * transaction id and receipt. Every value is a string, so micros arrive as text that readers
 * parse. The getters expose the store details through MRGSBillingProduct, while the purchase
 * fields are only read and written directly.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

/**
 * A product whose values the stores fill in directly; a purchase adds its transaction data.
 */
public class BillingProduct implements MRGSBillingProduct {

    /**
     * This is the parsed form of rawPurchaseInfo. It is set only by createWithPurchaseInfo, and
     * even there it can be null.
     */
    public MRGSMap dictionary;
    public String rawPurchaseInfo;
    public String sku;
    public String title;
    public String description;
    public String price;
    public String priceMicros;
    public String currency;
    public String type;
    public String originalPrice;
    public String originalPriceMicros;
    public String introductoryPrice;
    public String introductoryPeriod;
    public String introductoryPriceCycles;
    public String introductoryPriceMicros;
    public String purchaseToken;
    public String developerPayload;
    public String transactionId;
    public String transactionReceipt;

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /**
     * A product read back from the store's product JSON that went with a receipt.
     */
    public static BillingProduct createWithPurchaseInfo(String purchaseInfo) {
        BillingProduct product = new BillingProduct();
        product.rawPurchaseInfo = purchaseInfo;
        product.dictionary = MRGSJson.mapWithString(purchaseInfo);
        // When no map results, the product keeps the raw text but has no sku. Otherwise the sku is
        // the value under productId.
        if (product.dictionary != null) {
            product.sku = (String) product.dictionary.valueForKey("productId");
        }
        return product;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getOriginalPrice() {
        return originalPrice;
    }

    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public String toString() {
        // Only sku, type and price are printed; the purchase fields stay out of logs.
        return getClass().getSimpleName() + "[sku=" + sku + ", type=" + type + ", price=" + price + "]";
    }
}
