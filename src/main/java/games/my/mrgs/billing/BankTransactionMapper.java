/*
 * Converts a billing product into a bank transaction holding its transaction id and raw purchase
 * data. Any input that is not a BillingProduct, null included, yields null.
 */
package games.my.mrgs.billing;

final class BankTransactionMapper {
    public static BankTransaction toBankTransaction(final MRGSBillingProduct src) {
        BankTransaction tx = null;
        if (src instanceof BillingProduct) {
            final BillingProduct product = (BillingProduct) src;
            tx = new BankTransaction();
            tx.setTransactionId(product.transactionId);
            tx.setRawPurchaseResult(product.rawPurchaseInfo);
        }
        return tx;
    }
}
