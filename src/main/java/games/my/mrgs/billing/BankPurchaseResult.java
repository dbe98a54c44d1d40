/*
 * Carries one purchase outcome to the billing delegate: product id, product, store transaction,
 * error and developer payload, all in public mutable fields. Every constructor ends in the
 * five-argument one. The product-first forms take the id from the product's sku, and the shorter
 * forms fix either the transaction or the error to null.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * A purchase's outcome: the product, its transaction when the store made one, and the error when
 * it failed or was cancelled.
 */
public class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    public String productIdentifier;
    public MRGSBillingProduct purchaseItem;
    public BankTransaction transaction;
    public MRGSError error;
    public String developerPayload;

    /**
     * No argument is checked. Success results pass a null error, while a failure may still carry a
     * transaction, as HuaweiBilling's failures do.
     */
    public BankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction,
                              MRGSError error, String developerPayload) {
        this.productIdentifier = productId;
        this.purchaseItem = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction,
                              String developerPayload) {
        this(productId, product, transaction, null, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        this(productId, product, null, error, developerPayload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, BankTransaction transaction, MRGSError error,
                              String developerPayload) {
        // A null product gives a null product id, not an empty string. Callers that want an empty
        // id use the id-first constructors.
        this(product != null ? product.getSku() : null, product, transaction, error, developerPayload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, MRGSError error, String developerPayload) {
        this(product, null, error, developerPayload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, BankTransaction transaction, String developerPayload) {
        this(product, transaction, null, developerPayload);
    }

    @Override
    public String getProductId() {
        return productIdentifier;
    }

    @Override
    public BankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * purchaseItem is left out, so the line shows the id but none of the product's fields.
     */
    @Override
    public String toString() {
        return "BankPurchaseResult[productId=" + productIdentifier + ", transaction=" + transaction + ", error=" + error
                + ", developerPayload=" + developerPayload + "]";
    }
}
