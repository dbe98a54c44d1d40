package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesProductItem;

/**
 * What the MyGames payment screen needs for one purchase. The builder's setters keep the names
 * the caller uses; each value is read back by the getter of what it holds:
 * orderId is the my.games auth token, purchaseToken the device id, sku the country, signature the
 * language, receipt the app version, price the app build, promoCode the store title, region the
 * AppsFlyer id and subscriptionId the promo code.
 */
public final class PurchaseOrder {

    private final MyGamesProductItem product;
    private final String appId;
    private final String userId;
    private final String developerPayload;
    private final String orderId;
    private final String purchaseToken;
    private final String sku;
    private final String signature;
    private final String receipt;
    private final String price;
    private final String promoCode;
    private final String region;
    private final String subscriptionId;

    private PurchaseOrder(Builder builder) {
        product = builder.product;
        appId = builder.appId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        orderId = builder.orderId;
        purchaseToken = builder.purchaseToken;
        sku = builder.sku;
        signature = builder.signature;
        receipt = builder.receipt;
        price = builder.price;
        promoCode = builder.promoCode;
        region = builder.region;
        subscriptionId = builder.subscriptionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public MyGamesProductItem getProduct() {
        return product;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getMyGamesAuthToken() {
        return orderId;
    }

    public String getDeviceId() {
        return purchaseToken;
    }

    public String getCountry() {
        return sku;
    }

    public String getLanguage() {
        return signature;
    }

    public String getAppVersionName() {
        return receipt;
    }

    public String getAppVersionCode() {
        return price;
    }

    public String getStoreTitle() {
        return promoCode;
    }

    public String getAppsflyerId() {
        return region;
    }

    public String getPromoCode() {
        return subscriptionId;
    }

    public static final class Builder {
        private MyGamesProductItem product;
        private String appId;
        private String userId;
        private String developerPayload;
        private String orderId;
        private String purchaseToken;
        private String sku;
        private String signature;
        private String receipt;
        private String price;
        private String promoCode;
        private String region;
        private String subscriptionId;

        private Builder() {
        }

        public Builder setProduct(MyGamesProductItem product) {
            this.product = product;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setPrice(String price) {
            this.price = price;
            return this;
        }

        public Builder setPromoCode(String promoCode) {
            this.promoCode = promoCode;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        public PurchaseOrder build() {
            return new PurchaseOrder(this);
        }
    }
}
