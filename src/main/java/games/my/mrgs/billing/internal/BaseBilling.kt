/*
 * Base for a store billing backend. It keeps loaded products in a concurrent map and checks
 * purchase requests before handing them to a subclass's purchase flow. Every outcome goes through
 * the onPurchase callbacks, which post delegate notifications to the UI thread. Purchased
 * transactions go through validatePurchase, which answers from a per-user cache or sends a server
 * request built by the subclass, skipping tokens already being validated. Restore is gated by an
 * atomic flag and a list of tokens: pending, successful and failed notifications remove their
 * token, and restore completion is reported once that list is empty.
 */
package games.my.mrgs.billing.internal

import android.app.Activity

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal abstract class BaseBilling<Product : MRGSBillingProduct, Purchase : Transaction> : MRGSBilling() {

    private val billingName = "google"
    private val payloadStorage = PayloadStorageV2()

    private var delegate: MRGSBillingDelegate? = null
    private var autoRestoreEnabled = false

    /**
     * Set by restoreTransaction and cleared only in finishTransaction once no restoring tokens
     * remain, so a second restore call in between only logs and returns.
     */
    private val restoreRunning = AtomicBoolean(false)
    /**
     * Purchase tokens whose server validation is in flight; a token is added before the async
     * request and removed in both callbacks, so a repeated validatePurchase for the same token is
     * skipped meanwhile.
     */
    private val pendingValidations = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Tokens of the transactions in the current restore, filled by onTransactionsRestored and
     * drained by finishTransaction.
     */
    private val restoringTransactions = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Keyed by sku; entries are added or replaced on each load and never removed here, so the map
     * accumulates products across requests.
     */
    private val products = ConcurrentHashMap<String, MRGSBillingProduct>()
    private val transactionCache = TransactionCache()

    override fun getBillingName() = billingName

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $autoRestore")
        // Read in notifyProductsResponse, so each successful product load starts a restore after
        // the delegate has been told.
        autoRestoreEnabled = autoRestore
    }

    override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        buyItem(productId, null)
    }

    override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $request")
        // A null or empty request is reported as a products error without calling the subclass.
        if (request == null || request.isEmpty) {
            val errorText = "productsRequest with empty products"
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorText)
            onProductsError(error)
        } else {
            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
            requestProducts(request.items)
        }
    }

    override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // Without loaded products, restore completes at once on the UI thread and the running flag
        // is left untouched.
        if (products.isEmpty()) {
            // restore transactions without load product info is not allowed
            MRGSLog.d("restoreTransaction called but products list is empty")
            MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted() }
        } else if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
        } else {
            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
            // Cleared before the subclass runs so leftover tokens from an earlier restore cannot
            // hold back completion.
            restoringTransactions.clear()
            BillingMetrics.logRestoredEvent()

            doRestoreTransactions()
        }
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $sku")
        return if (sku.isNullOrEmpty()) {
            null
        } else {
            // Only products already stored by onProductsLoaded are returned; anything else gives
            // null.
            products[sku]
        }
    }

    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a new list, so changes to it do not touch the stored map.
        return products.values.toMutableList()
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    override fun buyItem(productId: String?, payload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $payload")
        if (productId.isNullOrEmpty()) {
            val errorMessage = "Sku/ProductId can not be null or empty."
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorMessage)
            // With no usable id, the failure is reported against a placeholder product named
            // "unknown" and no transaction.
            onPurchaseFailed(BillingProduct("unknown"), null, null, error)
        } else {
            val request = MRGSBankPurchaseRequest(productId, payload)
            buyItem(request)
        }
    }

    /**
     * Checks run in this order: null request, empty productId, product not loaded, no current
     * activity, no current user, payload over 255 bytes. Each failure goes to onPurchaseFailed and
     * stops before startPurchaseFlow is reached.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $request")
        if (request == null) {
            val errorMessage = "MRGSBankPurchaseRequest can not be null."
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorMessage)
            onPurchaseFailed(BillingProduct("unknown"), null, null, error)
        } else if (!request.productId.isNullOrEmpty()) {
            val product = getProduct(request.productId)
            if (product == null) {
                val errorText = "Couldn't find ${request.productId} in cache. " +
                        "Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
                val error: MRGSError = MRGSBillingError.MRGSBillingError(1, errorText)
                onPurchaseFailed(BillingProduct(request.productId), null, null, error)
                return
            }

            // do not buy if activity is null
            val activity = MRGService.getInstance().currentActivity
            if (activity == null) {
                val errorText = "Couldn't start purchasing, cause: activity is null."
                val error: MRGSError = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, errorText)
                onPurchaseFailed(product, null, null, error)
                return
            }

            // do not buy if user is unknown
            val userId = MRGSUsers.getInstance().currentUserId
            if (userId.isNullOrEmpty()) {
                val error = MRGSBillingError.unknownUser()
                onPurchaseFailed(product, null, null, error)
                return
            }

            request.developerPayload.orElse(null)?.let { payload ->
                if (payload.toByteArray(Charsets.UTF_8).size > 255) {
                    val errorText = "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)"
                    val error: MRGSError = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, errorText)
                    onPurchaseFailed(product, null, null, error)
                    return
                }
            }

            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()

            // Bundles the checked user id, product and original request for the subclass flow.
            val context = PurchaseRequestContext<Product>(userId, product, request)
            startPurchaseFlow(activity, context)
        } else {
            val errorText = "MRGSBankPurchaseRequest#productId can not be null or empty."
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorText)
            onPurchaseFailed(BillingProduct("unknown"), null, null, error)
        }
    }

    /**
     * Store-specific steps supplied by subclasses; this class calls them only after its own checks
     * have passed.
     */
    abstract fun startPurchaseFlow(activity: Activity, context: PurchaseRequestContext<Product>)
    abstract fun doRestoreTransactions()
    abstract fun requestProducts(skus: Set<MRGSPair<String, String>>)

    internal fun getPayloadStorage(): PayloadStorageV2 {
        return payloadStorage
    }

    /**
     * Null for a null or empty id, or for a sku not yet loaded.
     */
    fun getProduct(productId: String?): Product? {
        return if (productId.isNullOrEmpty()) {
            null
        } else {
            products[productId] as? Product
        }
    }

    /**
     * Merges the batch into the map, while the response sent to the delegate describes only this
     * batch and its invalid ids.
     */
    fun onProductsLoaded(products: List<MRGSBillingProduct>,
                         invalidProducts: LinkedList<String>) {
        val loaded = products.size
        val invalid = invalidProducts.size
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: $loaded, invalid products: $invalid")
        for (product in products) {
            MRGSLog.d(product.toString())
            this.products[product.sku] = product
        }
        MRGSLog.d("total loaded products: " + this.products.size)
        val response: BankProductsResponse = BankProductsResponse.newInstance(products, invalidProducts)
        // Products are stored before this is posted, which matters because an auto restore started
        // from it needs a non-empty map.
        MRGSThreadUtil.runOnUiThread { notifyProductsResponse(response) }
    }

    fun onProductsError(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread { notifyProductsError(error) }
    }

    fun onPurchasePending(product: MRGSBillingProduct, transaction: Purchase?) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        // A pending result carries neither a validation result nor an error.
        val result = BillingUtils.toPurchaseResult(product, transaction, null, null)
        MRGSThreadUtil.runOnUiThread { notifyPendingPurchase(result, transaction) }
    }

    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: PurchaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        // With no transaction the receipt is an empty string; cancellation is reported with error
        // code 0.
        val receipt: String = transaction?.receipt ?: ""
        val errorText = "User canceled purchase"
        val error: MRGSError = MRGSBillingError.MRGSBillingError(0, errorText)
        val result = BankPurchaseResult(product, error, receipt)
        val sku = product.sku
        // The stored payload for the sku is dropped on cancel, just as on success.
        payloadStorage.removePayload(sku)
        MRGSThreadUtil.runOnUiThread { notifyPurchaseCancelled(result) }
    }

    fun onPurchaseSuccess(product: MRGSBillingProduct, transaction: Purchase, validationResult: ValidationResult) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction, validationResult: $validationResult")
        // A validation is cached only when it came from the server, not the cache, and only for
        // product types other than "cons". It is keyed by purchase token and current user id,
        // which is empty when there is no user.
        if (!validationResult.isCache() && product.type != "cons") {
            val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
            val cached = CachedValidation(transaction.purchaseToken, userId, validationResult.getOriginalJson())
            transactionCache.saveTransaction(cached)
        }
        payloadStorage.removePayload(product.sku)
        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult)
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(result, transaction) }
    }

    fun onPurchaseFailed(product: MRGSBillingProduct, transaction: Transaction?,
                         validationResult: ValidationResult?, error: MRGSError) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $error")
        // Every failure is logged and its text sent to the server before the delegate hears of it.
        MRGSPayLog.log("PurchaseFailed", "message: " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        // The stored payload is dropped only for error code 5; other failures keep it.
        if (error.errorCode == 5) {
            payloadStorage.removePayload(product.sku)
        }
        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult, error)
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(result, transaction) }
    }

    /**
     * Entry point for restore results. Every token is added to the restoring list before any is
     * processed, so an early result cannot empty the list while later transactions are still
     * unhandled.
     */
    fun onTransactionsRestored(transactions: ArrayList<Transaction>) {
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            // release flag and notify delegate
            finishTransaction(null)
        } else {
            val list = transactions.map { it.purchaseToken }
            restoringTransactions.addAll(list)
            for (transaction in transactions) {
                val productId = transaction.productId
                val product = getProduct(productId)
                if (product == null) {
                    val error = MRGSBillingError.unknownProduct(productId)
                    // A transaction whose product is not loaded fails against a placeholder built
                    // from its productId.
                    onPurchaseFailed(BillingProduct(productId), transaction, null, error)
                    continue
                }
                // Only these three statuses lead to a callback.
                when (transaction.status) {
                    Transaction.TransactionStatus.PURCHASED -> {
                        validatePurchase(product, transaction as Purchase)
                    }
                    Transaction.TransactionStatus.PENDING -> {
                        onPurchasePending(product, transaction as Purchase)
                    }
                    Transaction.TransactionStatus.FAILED -> {
                        val errorMessage = "Transaction failed with status: ${transaction.errorCode}"
                        val error: MRGSError = MRGSBillingError.MRGSBillingError(0, errorMessage)
                        onPurchaseFailed(product, transaction, null, error)
                    }
                }
            }
        }
    }

    /**
     * Cache first, then an in-flight check, then an async server request. Server success is handed
     * to the subclass on the UI thread, and every failure goes to onPurchaseFailed.
     */
    fun validatePurchase(product: Product, transaction: Purchase) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")
        val token = transaction.purchaseToken
        val userId = MRGSUsers.getInstance().currentUserId.orEmpty()

        // The cache lookup uses token and user together, so the same token under a different user
        // goes to the server.
        val cached = transactionCache.findTransaction(token, userId)
        if (cached != null) {
            // true marks the result as cached, so onPurchaseSuccess does not save it again.
            onPurchaseSuccess(product, transaction, ValidationResult(cached.getValidationResult(), true))
            return
        }

        if (pendingValidations.contains(token)) {
            val errorMessage = "skip validation, cause: validation is already running for $token"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $errorMessage")
            return
        }

        // Marked as in flight before the request starts, so a call arriving during the request is
        // skipped.
        pendingValidations.add(token)
        BillingMetrics.logStartValidationEvent()
        TransferManager.requestAsync(createValidationRequest(product, transaction), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pendingValidations.remove(token)
                BillingMetrics.logUnreachableServerEvent()
                val validationError = MRGSBillingError.unreachableServer(e.message)
                onPurchaseFailed(product, transaction, null, validationError)
            }

            override fun onResponse(call: Call, response: HttpResponse) {
                pendingValidations.remove(token)
                // An error is raised here only when the response is unsuccessful and has no body;
                // an unsuccessful response with a body is still parsed as a validation result.
                if (!response.isSuccessful && response.body().isNullOrEmpty()) {
                    BillingMetrics.logServerErrorEvent()
                    val error = MRGSBillingError.unreachableServer(response.message())
                    onPurchaseFailed(product, transaction, null, error)
                    return
                }

                try {
                    // A successful response with a null body throws here and is reported by the
                    // catch as a parse error.
                    val json = JSONObject(response.body()!!)
                    val validationResult = ValidationResult(json, false)
                    if (validationResult.isSuccess()) {
                        BillingMetrics.logSuccessfulValidationEvent()
                        // On success, the subclass decides how to complete the purchase, on the UI
                        // thread.
                        MRGSThreadUtil.runOnUiThread { handleValidatedPurchase(product, transaction, validationResult) }
                    } else {
                        BillingMetrics.logFailedValidationEvent()
                        val message = validationResult.getError()
                        val error = MRGSBillingError.validationFailed(message)
                        onPurchaseFailed(product, transaction, null, error)
                    }
                } catch (e: Exception) {
                    BillingMetrics.logFailedValidationEvent()
                    val errorMessage = "Couldn't parse server response: ${e.message}"
                    // Parse errors use code 1, the same code as a product missing from the cache
                    // in buyItem.
                    val error = MRGSBillingError.MRGSBillingError(1, errorMessage)
                    onPurchaseFailed(product, transaction, null, error)
                }
            }
        })
    }

    /**
     * Called on the UI thread only after the server reported a successful validation.
     */
    abstract fun handleValidatedPurchase(product: Product, transaction: Purchase, validationResult: ValidationResult)

    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Purchase): HttpRequest

    /**
     * Example: a restore of tokens A and B. After A succeeds the list holds B and nothing more
     * happens. After B fails the list is empty, so the flag is reset and completion is posted.
     * Outside a restore the flag is false and only the token removal happens.
     */
    private fun finishTransaction(transaction: Transaction?) {
        transaction?.apply { restoringTransactions.remove(purchaseToken) }
        if (restoreRunning.get() && restoringTransactions.isEmpty()) {
            restoreRunning.set(false)
            MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted() }
        }
    }

    private fun notifyProductsResponse(response: BankProductsResponse?) {
        delegate?.onReceiveProductsResponse(response)
        // Re-entering restoreTransaction here is harmless while a restore is running, because the
        // flag blocks the second one.
        if (autoRestoreEnabled) {
            restoreTransaction()
        }
    }

    private fun notifyProductsError(error: MRGSError?) {
        // The error is wrapped in a response object for the delegate.
        val response = BankProductsResponse.newInstance(error)
        delegate?.onReceiveProductsError(response)
    }

    private fun notifyPendingPurchase(result: MRGSBankPurchaseResult?, transaction: Transaction?) {
        delegate?.onReceivePendingPurchase(result)
        finishTransaction(transaction)
    }

    private fun notifyPurchaseCancelled(result: BankPurchaseResult?) {
        delegate?.onReceiveCancelledPurchase(result)
    }

    private fun notifySuccessfulPurchase(result: MRGSBankPurchaseResult, transaction: Transaction) {
        delegate?.onReceiveSuccessfulPurchase(result)
        finishTransaction(transaction)
    }

    private fun notifyFailedPurchase(result: MRGSBankPurchaseResult?, transaction: Transaction?) {
        delegate?.onReceiveFailedPurchase(result)
        finishTransaction(transaction)
    }

    private fun notifyRestoreCompleted() {
        delegate?.onTransactionsRestoreCompleted()
    }
}
