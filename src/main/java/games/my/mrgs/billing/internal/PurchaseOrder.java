/*
 * Immutable bundle of what the MyGames payment flow needs for one purchase: the product item, app
 * and user identifiers, the developer payload, an auth token, device and locale data, the app
 * version, the store title, an attribution id and an optional promo code. Instances come only from
 * the builder, where each setter stores one field and returns the builder for chaining, and build
 * copies the current values into a new order. No field is checked, so any value left unset is null
 * in the order.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesProductItem;

/**
 * What the MyGames payment screen needs for one purchase.
 */
public final class PurchaseOrder {

    /**
     * The order holds a reference to the product item, not a copy.
     */
    private final MyGamesProductItem product;
    private final String appId;
    private final String userId;
    private final String developerPayload;
    private final String myGamesAuthToken;
    private final String deviceId;
    private final String country;
    private final String language;
    private final String appVersionName;
    /**
     * The version code is kept as a string alongside the version name.
     */
    private final String appVersionCode;
    private final String storeTitle;
    private final String appsflyerId;
    /**
     * Null when the builder's promo code setter was never called.
     */
    private final String promoCode;

    /**
     * Copies the builder's values at build time, so later setter calls on the same builder don't
     * change an order already built.
     */
    private PurchaseOrder(Builder builder) {
        product = builder.product;
        appId = builder.appId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        myGamesAuthToken = builder.myGamesAuthToken;
        deviceId = builder.deviceId;
        country = builder.country;
        language = builder.language;
        appVersionName = builder.appVersionName;
        appVersionCode = builder.appVersionCode;
        storeTitle = builder.storeTitle;
        appsflyerId = builder.appsflyerId;
        promoCode = builder.promoCode;
    }

    /**
     * Each call returns a new, empty builder, so separate orders never share builder state.
     */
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
        return myGamesAuthToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    /**
     * The fields mirror the order's fields; all start null and are filled only by the setters, in
     * any order.
     */
    public static final class Builder {
        private MyGamesProductItem product;
        private String appId;
        private String userId;
        private String developerPayload;
        private String myGamesAuthToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        private String appVersionCode;
        private String storeTitle;
        private String appsflyerId;
        private String promoCode;

        /**
         * Private, so a builder can only be obtained through PurchaseOrder.builder().
         */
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

        public Builder setMyGamesAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        public Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder setStoreTitle(String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        public Builder setAppsflyerId(String appsflyerId) {
            this.appsflyerId = appsflyerId;
            return this;
        }

        public Builder setPromoCode(String promoCode) {
            this.promoCode = promoCode;
            return this;
        }

        /**
         * Builds without validation, so a missing product or user id is not caught here and is
         * passed on as null.
         */
        public PurchaseOrder build() {
            return new PurchaseOrder(this);
        }
    }
}
