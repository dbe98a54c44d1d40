/*
 * Wraps a Google Play Purchase and an optional payload string as a Transaction. Each property is
 * read from the Purchase on every access instead of being copied.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

internal class PurchaseTransaction(
    private val purchase: Purchase,
    private val payload: String?
) : Transaction() {
    override val receipt: String? get() {
        return payload
    }

    override val errorCode: Int get() {
        return purchase.purchaseState
    }

    override val productId: String get() {
        return purchase.skus[0]
    }

    override val purchaseTime: Long get() {
        return purchase.purchaseTime
    }

    override val quantity: Int get() {
        return purchase.quantity
    }

    override val orderId: String get() {
        return purchase.originalJson
    }

    override val developerPayload: String get() {
        return purchase.signature
    }

    override val status: TransactionStatus get() {
        // PURCHASED and PENDING map to their own statuses; every other purchase state becomes
        // FAILED.
        return when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }
    }

    override val purchaseToken: String get() {
        // Returns the order id when it is non-empty and otherwise the purchase token, while
        // getRawPurchaseToken always returns the token itself.
        return if (!purchase.orderId.isNullOrEmpty()) {
            purchase.orderId
        } else {
            purchase.purchaseToken
        }
    }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$payload)"
    }

    fun getProducts(): List<String> {
        return purchase.products
    }

    fun getRawPurchaseToken(): String {
        return purchase.purchaseToken
    }

    fun isAcknowledged(): Boolean {
        return purchase.isAcknowledged
    }
}
