/*
 * Records one store purchase for the delegate: its id, the store's raw JSON, the purchase time in
 * epoch milliseconds, the signature and the quantity, plus a USD amount and a sandbox flag that
 * only setters fill in. Two factories build it from a Play Billing Purchase or an Amazon
 * PurchaseResponse. Other code uses the empty constructor with setters.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;

/**
 * A store's record of one purchase, with the amount and sandbox flag the server's validation adds.
 */
public class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    private String transactionId;
    private String rawPurchaseResult;
    private long originalPurchaseTime;
    private String signature;
    /**
     * The quantity defaults to one, and the Amazon factory and setter-built transactions keep that
     * value. Only the Play factory copies the store's quantity.
     */
    private int quantity = 1;
    private double usd;
    private boolean sandbox;

    /**
     * Every field stays at its default: null strings, time 0, quantity 1, usd 0 and sandbox false.
     */
    public BankTransaction() {
    }

    /** A Play purchase: its order id and its JSON. */
    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = purchase.getOrderId();
        transaction.rawPurchaseResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.originalPurchaseTime = purchase.getPurchaseTime();
        transaction.quantity = purchase.getQuantity();
        return transaction;
    }

    /** An Amazon purchase: its receipt id and the receipt's JSON. */
    public static BankTransaction fromPurchase(PurchaseResponse response) {
        BankTransaction transaction = new BankTransaction();
        Receipt receipt = response.getReceipt();
        // A response without a receipt still yields a transaction, with a null id and null JSON
        // and time 0.
        if (receipt != null) {
            transaction.transactionId = receipt.getReceiptId();
            transaction.rawPurchaseResult = receipt.toJSON().toString();
            // The time stays 0 when the receipt has no purchase date.
            if (receipt.getPurchaseDate() != null) {
                transaction.originalPurchaseTime = receipt.getPurchaseDate().getTime();
            }
        }
        return transaction;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    public void setOriginalPurchaseTime(long originalPurchaseTime) {
        this.originalPurchaseTime = originalPurchaseTime;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setUsd(double usd) {
        this.usd = usd;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * The raw purchase JSON is left out of the text, while the signature is included.
     */
    @Override
    public String toString() {
        return "BankTransaction[transactionId=" + transactionId + ", signature=" + signature + ", quantity=" + quantity
                + ", usd=" + usd + ", sandbox=" + sandbox + ", originalPurchaseTime=" + originalPurchaseTime + "]";
    }
}
