/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

public class PurchaseFlowParams {

    final String productId;
    final String developerPayload;
    final int quantity;

    private PurchaseFlowParams(Builder builder) {
        productId = builder.productId;
        developerPayload = builder.developerPayload;
        quantity = builder.quantity;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String productId;
        private String developerPayload;
        private int quantity = 1;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        /** The catalogue knows each product's type; the one given here isn't needed. */
        public Builder setProductType(String productType) {
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        /** The stand-in store keeps no per-player records. */
        public Builder setGameUserId(String gameUserId) {
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
