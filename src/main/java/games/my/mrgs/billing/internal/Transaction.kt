/*
 * Base for a store purchase: subclasses must supply productId and purchaseToken. Unless
 * overridden, a transaction reads as one PURCHASED item with no receipt, errorCode -1 and
 * purchaseTime 0.
 */
package games.my.mrgs.billing.internal

internal abstract class Transaction {

    abstract val productId: String
    abstract val purchaseToken: String
    open val status: TransactionStatus get() = TransactionStatus.PURCHASED
    open val receipt: String? get() = null
    open val errorCode: Int get() = -1
    open val purchaseTime: Long get() = 0L
    open val quantity: Int get() = 1
    open val orderId: String get() = ""
    open val developerPayload: String get() = ""

    enum class TransactionStatus {
        PURCHASED,
        PENDING,
        FAILED
    }
}
