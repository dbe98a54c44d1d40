/*
 * Collects a request for the transfer manager in three maps: GET holds the action and query
 * values, POST holds the body, and SENDING_PARAMS holds delivery flags. build() places the three
 * maps under "GET", "POST" and "SENDING_PARAMS" in a new map. BankCheckReceipt fills these maps
 * for a store receipt. Its product fields go into a product map stored in POST, and the
 * store-specific purchase data goes into POST or SENDING_PARAMS.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

/**
 * A transfer-manager request being built: GET carries the action, POST the body and
 * SENDING_PARAMS the delivery flags. build() gives the map that MRGSTransferManager sends.
 */
public class MRGSRequest {

    protected final MRGSMap getParams = new MRGSMap();
    protected final MRGSMap postParams = new MRGSMap();
    protected final MRGSMap sendingParams = new MRGSMap();

    /**
     * The constructor is protected, so every request is a subclass that fixes its own action.
     */
    protected MRGSRequest(@NonNull String action) {
        getParams.put("action", action);
    }

    @NonNull
    public MRGSMap build() {
        // Example: new BankCheckReceipt(false).setProductSku("gold") gives GET {action:
        // BankCheckReceipt, sq: gold}, POST {platform: Android, product, transactionIdentifier:
        // gold} and SENDING_PARAMS {SEND_NOW: true, SECURE: true}.
        MRGSMap request = new MRGSMap();
        request.put("GET", getParams);
        request.put("POST", postParams);
        request.put("SENDING_PARAMS", sendingParams);
        return request;
    }

    /**
     * A store receipt for the server to validate. It is sent at once over the secure channel; with
     * paymentStatOnly the server's answer is for statistics only and reaches no purchase.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        /**
         * Holds the product's descriptive fields; the constructor stores it in POST under
         * "product".
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            super("BankCheckReceipt");
            postParams.put("platform", "Android");
            postParams.put("product", product);
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            // PAYMENT_STAT_ONLY is written only when true; an ordinary receipt leaves the key out.
            if (paymentStatOnly) {
                sendingParams.put("PAYMENT_STAT_ONLY", true);
            }
        }

        /**
         * The product JSON goes back to the billing with the answer (SENDING_PARAMS.GOOGLE_ITEM);
         * the purchase and its signature go to the server.
         */
        public void setGooglePurchaseInfo(String productJson, String purchaseJson, String signature) {
            sendingParams.put("GOOGLE_ITEM", productJson);
            postParams.put("purchaseData", purchaseJson);
            postParams.put("purchaseSignature", signature);
        }

        public void setOneStorePurchaseInfo(String productId, String orderId, String type, String priceMicros,
                                            String currency) {
            // A OneStore purchase travels only in SENDING_PARAMS, unlike the Google purchase and
            // signature, which go into POST.
            MRGSMap item = new MRGSMap();
            item.put("productId", productId);
            item.put("orderId", orderId);
            item.put("type", type);
            item.put("price_amount_micros", priceMicros);
            item.put("price_currency_code", currency);
            sendingParams.put("ONESTORE_ITEM", item);
        }

        /**
         * Both setPrice overloads write the same "price" key, so the later call replaces the
         * earlier value; only this one also writes localeIdentifier.
         */
        public void setPrice(double price, String currency) {
            product.put("price", price);
            product.put("localeIdentifier", currency);
        }

        public void setPrice(String formattedPrice) {
            product.put("price", formattedPrice);
        }

        /**
         * The two addOfferPrice overloads share "offerPrice" the same way, and only this one
         * writes offerLocaleIdentifier.
         */
        public void addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerLocaleIdentifier", currency);
        }

        public void addOfferPrice(String formattedPrice) {
            product.put("offerPrice", formattedPrice);
        }

        @NonNull
        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        @NonNull
        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * The sku is also the request's sq, which the server echoes.
         */
        @NonNull
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            // The sku also fills POST's transactionIdentifier, separate from the transactionId
            // that setTransactionId writes.
            postParams.put("transactionIdentifier", sku);
            getParams.put("sq", sku);
            return this;
        }

        @NonNull
        public BankCheckReceipt setTransactionReceipt(String receipt) {
            postParams.put("transactionReceipt", receipt);
            return this;
        }

        @NonNull
        public BankCheckReceipt setTransactionId(@Nullable String transactionId) {
            postParams.put("transactionId", transactionId);
            return this;
        }

        @NonNull
        public BankCheckReceipt setDeveloperPayload(@Nullable String payload) {
            postParams.put("developerPayload", payload);
            return this;
        }

        @NonNull
        public BankCheckReceipt setQuantity(int quantity) {
            // quantity is stored as an int, while the other POST values set here are strings or
            // booleans.
            postParams.put("quantity", quantity);
            return this;
        }

        @NonNull
        public BankCheckReceipt setPromoCode(@Nullable String promoCode) {
            postParams.put("promocode", promoCode);
            return this;
        }

        /**
         * These setters return void, unlike the ones above, so they cannot be chained.
         */
        public void setBilling(String billing) {
            postParams.put("billing", billing);
        }

        public void setUserId(@Nullable String userId) {
            postParams.put("userId", userId);
        }

        public void setPromoFlag(boolean promo) {
            // "promo" is a boolean flag and is a separate POST key from the "promocode" text that
            // setPromoCode writes.
            postParams.put("promo", promo);
        }

        public void setProductType(String type) {
            product.put("type", type);
        }
    }
}
