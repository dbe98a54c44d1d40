/*
 * Immutable pairing of an app id with the list of skus to load, built through a chaining builder;
 * build copies both references without checks, so unset values are null.
 */
package games.my.mrgs.billing.internal;

import java.util.List;

/**
 * The products of one app to load from the MyGames store.
 */
public final class SkuQuery {

    private final List<String> skus;
    private final String appId;

    private SkuQuery(Builder builder) {
        // The list is kept by reference, so later changes to the caller's list show through
        // getSkus.
        this.skus = builder.skus;
        this.appId = builder.appId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getAppId() {
        return appId;
    }

    public static final class Builder {
        private List<String> skus;
        private String appId;

        private Builder() {
        }

        public Builder setSkus(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public SkuQuery build() {
            return new SkuQuery(this);
        }
    }
}
