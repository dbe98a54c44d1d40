package games.my.mrgs.billing.internal;

/**
 * What the billing reports to the integration check: which of its jobs the game has used.
 */
public final class BillingDiagnostic {

    private volatile boolean productsLoaded;
    private volatile boolean productBought;
    private volatile boolean transactionsRestored;

    public void loadProducts() {
        productsLoaded = true;
    }

    public void buyProduct() {
        productBought = true;
    }

    public void restoreTransactions() {
        transactionsRestored = true;
    }

    public boolean isProductsLoaded() {
        return productsLoaded;
    }

    public boolean isProductBought() {
        return productBought;
    }

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }
}
