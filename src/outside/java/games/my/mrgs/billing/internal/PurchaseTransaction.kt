package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

/**
 * Adapts a Play Billing Purchase to the Transaction interface. The developer payload is passed in
 * separately because it is not read from the purchase.
 */
internal class PurchaseTransaction(
    private val purchase: Purchase,
    private val developerPayload: String?
) : Transaction() {
    override fun getReceipt(): String? {
        return developerPayload
    }

    override fun getErrorCode(): Int {
        return purchase.purchaseState
    }

    override fun getProductId(): String {
        // Only the first SKU is used. A purchase with no SKUs throws IndexOutOfBoundsException
        // here.
        return purchase.skus[0]
    }

    override fun getPurchaseTime(): Long {
        return purchase.purchaseTime
    }

    override fun getQuantity(): Int {
        return purchase.quantity
    }

    override fun getOrderId(): String {
        return purchase.originalJson
    }

    override fun getDeveloperPayload(): String {
        return purchase.signature
    }

    override fun getStatus(): TransactionStatus {
        // Any state other than PURCHASED or PENDING, including an unspecified state, maps to
        // FAILED.
        return when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }
    }

    override fun getPurchaseToken(): String {
        // Falls back to the purchase token when the order id is null or empty.
        return if (!purchase.orderId.isNullOrEmpty()) {
            purchase.orderId
        } else {
            purchase.purchaseToken
        }
    }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }

    fun getProducts(): List<String> {
        return purchase.products
    }

    /**
     * Always the raw purchase token, unlike getPurchaseToken, which prefers the order id.
     */
    fun getPurchaseToken2(): String {
        return purchase.purchaseToken
    }

    fun isAcknowledged(): Boolean {
        return purchase.isAcknowledged
    }
}
