package games.my.mrgs.billing;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The requests a game hands to MRGSBilling and the answers its delegate receives.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /**
     * Products to load, each a (sku, type) pair; type "subs" is a subscription, "cons" a
     * consumable, anything else a non-consumable. A sku added twice stays twice.
     */
    public static class MRGSBankProductsRequest {

        private final Set<MRGSPair<String, String>> items = new LinkedHashSet<>();

        public MRGSBankProductsRequest() {
        }

        public void add(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
        }

        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("MRGSBankProductsRequest[");
            for (MRGSPair<String, String> item : items) {
                builder.append(' ').append(item.first).append(':').append(item.second);
            }
            return builder.append(" ]").toString();
        }
    }

    /**
     * The answer to a products request.
     */
    public interface MRGSBankProductsResponse {
    }

    /**
     * One purchase: the product and the developer payload that comes back with its result.
     */
    public static class MRGSBankPurchaseRequest {

        private final String productId;
        private final String developerPayload;
        private String oldSubscriptionId;
        private String promoCode;
        private String obfuscatedAccountId = "";
        private String obfuscatedProfileId = "";
        private int quantity = 1;

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        public Optional<String> getDeveloperPayload() {
            return Optional.ofNullable(developerPayload);
        }

        /** Non-empty for a subscription change: the sku of the subscription being replaced. */
        public String getOldSubscriptionId() {
            return oldSubscriptionId;
        }

        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = oldSubscriptionId;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public void setPromoCode(String promoCode) {
            this.promoCode = promoCode;
        }

        /** Empty means the md5 of the current user id is sent. */
        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest[productId=" + productId + ", developerPayload=" + developerPayload + "]";
        }
    }

    /**
     * The outcome of a purchase as the delegate receives it.
     */
    public interface MRGSBankPurchaseResult {

        String getProductId();

        MRGSBankTransaction getTransaction();

        String getDeveloperPayload();
    }

    /**
     * The store's record of a purchase.
     */
    public interface MRGSBankTransaction {
    }
}
