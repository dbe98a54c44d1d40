/*
 * Sells and restores in-app products through the Facebook cloud gaming InAppPurchaseLibrary and
 * reports every outcome to an MRGSBillingDelegate on the UI thread. Products must be loaded first:
 * requestProductsInfo checks readiness, loads the catalog with ProductCollector and fills the
 * products map, which purchases, restores and server answers all look up by sku. A purchase goes
 * from startPurchase to the library, then to handleTransaction, which either reuses a cached
 * validation or queues a receipt for the server. The server's answer comes back through
 * requestSuccess or requestFail, and a successful answer leads to consumeExistingPurchase and then
 * consumePurchase before success is reported. Restore fills pendingTransactions, and each success
 * or failure reported while restoreRunning is set removes one entry until the restore is reported
 * complete.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import com.facebook.GraphResponse
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.CachedValidation
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.JsonProduct
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.RequestCallback
import games.my.mrgs.billing.internal.StoredPurchase
import games.my.mrgs.billing.internal.TransactionCache
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Optional
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Serves both as the MRGSBilling backend and as the RequestCallback that receives the server's
 * receipt-check answers through requestSuccess and requestFail.
 */
internal class FacebookCloudBilling(private val context: Context) : MRGSBilling(), RequestCallback {
    /**
     * Read only in notifyProductsResponse; when true, each delivered products response starts
     * restoreTransaction right after the delegate has been told.
     */
    private var autoRestoreEnabled = false
    /**
     * Set for one restore pass. It is cleared when availability or the owned-purchase load fails,
     * when the owned list is empty, or when the last queued transaction has been reported. It is
     * read from library callbacks and from the UI thread.
     */
    @Volatile
    private var restoreRunning = false
    /**
     * Every notify method checks isPresent, so while no delegate is set, events are dropped and
     * not queued.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Keyed by sku and filled only by storeProduct. A purchase, restore entry or server answer
     * whose sku is missing here ends in a failure report, so products must be requested before
     * anything else works.
     */
    private val products = ConcurrentHashMap<String, JsonProduct>()
    /**
     * Restore queue. Each notifySuccessfulPurchase or notifyFailedPurchase that runs while
     * restoreRunning is set polls one entry. For example, with 3 owned purchases the third such
     * callback empties the queue and reports the restore as completed.
     */
    private val pendingTransactions = ConcurrentLinkedQueue<StoredPurchase>()
    /**
     * Holds the most recent request given to startPurchase, recorded before it is validated;
     * requestFail falls back to its productId when the server's failure carries no sku.
     */
    private var pendingPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Holds the result that handleTransaction built before the receipt check. buildPurchaseResult
     * reuses its transaction only when the payment ids match, so overwriting it with a later
     * purchase is tolerated.
     */
    private var pendingPurchaseResult: Optional<MRGSBankPurchaseResult?> = Optional.empty()
    /**
     * Consumers waiting for one InAppPurchaseLibrary.onReady answer; every access is synchronized
     * on the list itself.
     */
    private val availabilityCallbacks = ArrayList<BiConsumer<Boolean, String?>>()

    /**
     * True while an onReady request is in flight, so later callers only queue their consumer.
     */
    @Volatile
    private var checkingAvailability = false
    /**
     * Developer payload per sku, stored by startPurchase. Failure reports read it back, and
     * consumable receipts take the user stored with it.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Validations cached by transaction id and user. They are written after a non-"cons" purchase
     * is consumed or found already consumed, and handleTransaction skips the server check when one
     * matches.
     */
    private val transactionRecords = TransactionCache()
    /**
     * Skus whose receipt has been queued and whose server answer is still awaited.
     * handleTransaction sends no second receipt for a sku listed here, and requestSuccess or
     * requestFail removes the sku again.
     */
    private val pendingSkus =
        Collections.synchronizedList(ArrayList<String?>())

    override fun autoRestoreTransactions(isOn: Boolean) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (if (isOn) "enabled" else "disabled"))
        autoRestoreEnabled = isOn
    }

    /**
     * An empty payload is non-null, so it passes the 255-byte check and is stored for this sku.
     */
    override fun buyItem(productId: String?) {
        MRGSLog.function()
        buyItem(productId, "")
    }

    /**
     * Returns a copy of the current values, so later catalog loads do not change a list already
     * handed out.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct?> {
        MRGSLog.function()
        return ArrayList<JsonProduct?>(products.values)
    }

    /**
     * Returns null for a null sku or one that has not been loaded.
     */
    override fun getProductInfo(productId: String?): MRGSBillingProduct? {
        return findProduct(productId).orElse(null)
    }

    override fun getBillingName(): String {
        return "facebook-cloud"
    }

    /**
     * Only checks that the library class is on the classpath; the overload taking a callback asks
     * the library whether billing is actually ready.
     */
    override fun isBillingAvailable(context: Context?): Boolean {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary") // Throws if the library is missing
        } catch (ignored: ClassNotFoundException) {
            return false
        }
        return true
    }

    override fun openSubscriptionManager(context: Activity?) {
        MRGSLog.d("Not supported yet for " + getBillingName() + " billing")
    }

    override fun redeemPromoCode(promoCode: String?) {
        // not supported
    }

    /**
     * Server-side failure of a receipt check. The sku is taken from the answer, or else from the
     * last purchase request. A known sku is removed from pendingSkus. An unknown or missing one
     * clears the whole list, so any sku can send a receipt again.
     */
    override fun requestFail(
        billingResponseCode: Int,
        message: String?,
        sku: String?,
        map: MRGSMap?
    ) {
        // A local copy of the parameter, so the fallback from pendingPurchaseRequest can be
        // assigned to it.
        var sku: String? = sku
        if (sku == null) {
            sku = if (this.pendingPurchaseRequest.isPresent()) this.pendingPurchaseRequest.get()
                .productId else null
        }
        val productOptional = findProduct(sku)
        if (productOptional.isPresent()) {
            pendingSkus.remove(sku)
        } else {
            pendingSkus.clear()
        }

        // The server's code and message go to the delegate unchanged, together with the product
        // when one is found.
        val error = MRGSBillingError.MRGSBillingError(billingResponseCode, message)
        reportPurchaseFailure(error, if (productOptional.isPresent()) productOptional.get() else null)
    }

    /**
     * Loads product details. Each call records a diagnostic step, rejects an empty request at
     * once, and loads the catalog only after the library reports readiness. Every outcome goes to
     * the delegate on the UI thread.
     */
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest) {
        MRGSLog.function()

        val diagnosticInfo =
            MRGSIntegrationCheck.getDiagnosticInfo(
                BillingDiagnostic::class.java
            )
        diagnosticInfo.loadProducts()

        // Rejected before any library call, so an empty request never waits on readiness.
        if (productsRequest.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                "productsRequest with empty products"
            )
            reportProductsError(BankProductsResponse.newInstance(error))
            return
        }

        // Shares one readiness request with any purchase or availability check already waiting.
        checkAvailability(
            context
        ) { isAvailable: Boolean, reason: String? ->
            if (!isAvailable) {
                val error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    if (reason == null) "requestProductsInfoWithRequest failed, case service unavailable" else reason
                )
                reportProductsError(BankProductsResponse.newInstance(error))
            } else {
                // A fresh collector is made for each request, and it gives each product its type
                // from the request's sku-to-type pairs.
                val collector = ProductCollector(context, productsRequest)
                collector.collect(object : Collector.ResultCallback<MutableList<JsonProduct?>?> {
                    override fun onSuccess(productsDetails: MutableList<JsonProduct?>?) {
                        // Products are stored before the response is posted, so delegate code
                        // handling the response can already find them through getProductInfo or
                        // buyItem.
                        for (product in productsDetails!!) {
                            storeProduct(this@FacebookCloudBilling, product)
                        }

                        // Collects requested skus that the catalog did not return. For example, a
                        // request for A, B and C with a catalog holding A, C and D gives failed
                        // list [B]. D is still stored and returned, with a null type.
                        val failedToLoadProductSkus: MutableList<String> =
                            LinkedList<String>()
                        val loadedProductSkus = HashSet<String?>()
                        for (product in productsDetails) {
                            loadedProductSkus.add(product!!.sku)
                        }

                        for (item in productsRequest.items) {
                            if (!loadedProductSkus.contains(item.first)) {
                                failedToLoadProductSkus.add(item.first)
                            }
                        }

                        val response = BankProductsResponse.newInstance(
                            productsDetails,
                            failedToLoadProductSkus
                        )
                        // Posted to the UI thread; with auto restore on, this also starts
                        // restoreTransaction after the delegate is notified.
                        notifyProductsResponse(response)
                    }

                    override fun onFailed(error: MRGSError) {
                        reportProductsError(BankProductsResponse.newInstance(error))
                    }
                })
            }
        }
    }

    /**
     * Server confirmed the receipt. The sku comes from getSqOrProductId. An unknown sku reports
     * failure with a placeholder BillingProduct and clears pendingSkus. A known sku is removed
     * from pendingSkus and goes on to be consumed.
     */
    override fun requestSuccess(validationResult: ValidationResult, map: MRGSMap?) {
        MRGSLog.d(TAG + " requestSuccess answer: " + validationResult.getOriginalJson())

        val sku = validationResult.getSqOrProductId()
        val product: JsonProduct? = findProduct(sku).orElse(null)

        if (product == null) {
            val error =
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Unknown sku: " + sku)
            pendingSkus.clear()
            reportPurchaseFailure(error, BillingProduct(sku))
            return
        }

        pendingSkus.remove(sku)
        consumeExistingPurchase(product, validationResult)
    }

    /**
     * Reloads the user's owned purchases and passes each one through handleTransaction. The
     * restore ends either at once (no products, already empty, or an error) or when the notify
     * methods have drained pendingTransactions.
     */
    override fun restoreTransaction() {
        MRGSLog.function()

        val diagnosticInfo =
            MRGSIntegrationCheck.getDiagnosticInfo(
                BillingDiagnostic::class.java
            )
        diagnosticInfo.restoreTransactions()

        // Restore needs the product map to type the owned purchases, so until products are loaded
        // it completes at once.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            notifyRestoreCompleted()
            return
        }

        // A second call while a pass is running returns without a delegate callback; the running
        // pass reports completion once.
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        restoreRunning = true

        // This overload runs through checkAvailability, so it shares the readiness request, and
        // the failure reason is dropped here.
        isBillingAvailable(context) { isAvailable: Boolean ->
            if (!isAvailable) {
                restoreRunning = false
                MRGSLog.d("restoreTransaction failed, case service unavailable")
                notifyRestoreCompleted()
                return@isBillingAvailable
            }

            // Cleared before collecting, so entries left from an earlier pass do not count toward
            // this pass's completion.
            pendingTransactions.clear()

            // Passes a read-only view of the live map, so the collector can type purchases but not
            // change the products.
            val collector = OwnedPurchasesCollector(
                context,
                Collections.unmodifiableMap<String?, JsonProduct?>(products)
            )

            collector.collect(object :
                Collector.ResultCallback<MutableList<StoredPurchase>?> {
                override fun onSuccess(purchases: MutableList<StoredPurchase>?) {
                    // When the queue is not empty, completion is not reported here. It comes from
                    // the notify methods polling the queue as each transaction is reported.
                    pendingTransactions.addAll(purchases!!)

                    if (pendingTransactions.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty")

                        restoreRunning = false
                        notifyRestoreCompleted()
                    } else {
                        // Iterating a ConcurrentLinkedQueue is weakly consistent, so entries
                        // polled by notifications during this loop raise no
                        // ConcurrentModificationException.
                        for (transaction in pendingTransactions) {
                            handleTransaction(transaction)
                        }
                    }
                }

                override fun onFailed(error: MRGSError) {
                    restoreRunning = false
                    MRGSLog.d("restoreTransaction error, cause: " + error.errorText)
                    notifyRestoreCompleted()
                }
            })
        }
    }

    /**
     * A null productId is reported as a failure with no product; any payload, including null, is
     * wrapped in the request.
     */
    override fun buyItem(productId: String?, payload: String?) {
        MRGSLog.function()
        if (productId == null) {
            val error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                "Sku can not be null"
            )
            reportPurchaseFailure(error, null)
            return
        }

        val request = MRGSBankPurchaseRequest(productId, payload)
        startPurchase(request)
    }

    override fun buyItem(purchaseRequest: MRGSBankPurchaseRequest?) {
        if (purchaseRequest == null) {
            val error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                "MRGSBankPurchaseRequest can not be null"
            )
            reportPurchaseFailure(error, null)
            return
        }

        startPurchase(purchaseRequest)
    }

    /**
     * Passing null clears the delegate, and later events are then dropped.
     */
    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    /**
     * With a null callback, no readiness request is made at all; otherwise only the boolean
     * reaches the caller.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        MRGSLog.function()
        if (callback == null) {
            return
        }

        checkAvailability(context) { isAvailable: Boolean, _: String? ->
            callback.onAvailable(
                isAvailable
            )
        }
    }

    /**
     * Batches readiness checks. Consumers are queued, and only the first caller while none is in
     * flight starts InAppPurchaseLibrary.onReady. For example, three calls made before the answer
     * arrives lead to one onReady call, and all three consumers receive the same result.
     */
    private fun checkAvailability(context: Context, consumer: BiConsumer<Boolean, String?>?) {
        if (consumer == null) {
            return
        }

        synchronized(availabilityCallbacks) {
            availabilityCallbacks.add(consumer)
        }

        // Only one readiness request runs at a time; callbacks queued meanwhile share its result
        if (!checkingAvailability) {
            checkingAvailability = true
            InAppPurchaseLibrary.onReady(context) { response ->
                MRGSLog.d(TAG + " isBillingAvailable response: " + response)

                var isAvailable = false
                // The queue is drained and the flag cleared together under the lock, so a consumer
                // added after this point starts a new onReady request and does not wait on this
                // answer.
                val callbacks = synchronized(availabilityCallbacks) {
                    val copy = ArrayList(availabilityCallbacks)
                    availabilityCallbacks.clear()
                    checkingAvailability = false
                    copy
                }

                // On an error, every waiting consumer gets false with the response text as reason.
                // The pay-log calls come after delivery, and a throw from them is only logged.
                if (response.error != null) {
                    for (callback in callbacks) {
                        callback.accept(false, response.toString())
                    }
                    try {
                        MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response)
                        MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary")
                    } catch (e: Throwable) {
                        MRGSLog.error(e.toString())
                    }
                    return@onReady
                }

                // Ready only when the response carries a JSON object with no keys. For example, {}
                // gives true, while a null object or {"x":1} gives false with a null reason.
                val json = response.getJSONObject()
                if (json != null && json.length() == 0) {
                    isAvailable = true
                }
                for (callback in callbacks) {
                    callback.accept(isAvailable, null)
                }
            }
        }
    }

    /**
     * Returns empty for a null or unknown sku and never throws; callers decide which error to
     * report.
     */
    private fun findProduct(sku: String?): Optional<JsonProduct> {
        MRGSLog.function()
        if (sku != null && products.containsKey(sku)) {
            val product = products[sku]
            MRGSLog.d("getProductInfoInternal item is: " + product)
            return Optional.ofNullable(product)
        }
        MRGSLog.d("getProductInfoInternal item is: null")
        return Optional.empty()
    }

    /**
     * Delegate calls are posted to the UI thread, whatever thread the library answered on.
     */
    private fun reportProductsError(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        })
    }

    private fun postFailedPurchase(response: MRGSBankPurchaseResult?) {
        MRGSThreadUtil.runOnUiThread(Runnable { notifyFailedPurchase(response) })
    }

    /**
     * Runs on the UI thread through postFailedPurchase. Any failure reported while restoreRunning
     * is set counts as one finished restore entry.
     */
    private fun notifyFailedPurchase(response: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(response)
        }

        if (restoreRunning) {
            pendingTransactions.poll()
            if (pendingTransactions.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Mirrors notifyFailedPurchase: a success reported during a restore also polls one queue entry
     * and may complete the restore.
     */
    private fun notifySuccessfulPurchase(response: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(response)
        }

        if (restoreRunning) {
            pendingTransactions.poll()
            if (pendingTransactions.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Cancellations go only to the delegate and do not poll the restore queue.
     */
    private fun notifyCancelledPurchase(cancelledResult: BankPurchaseResult?) {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(cancelledResult)
            }
        })
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        })
    }

    /**
     * The delegate receives the products before restoreTransaction starts, so the map is already
     * filled when the restore checks it.
     */
    private fun notifyProductsResponse(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(response)
            }

            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        })
    }

    /**
     * Validates a purchase in a fixed order: known product, current activity, known user, then
     * payload size. Each failure is reported with the product when one is known. Only after the
     * payload is stored and readiness is confirmed does it call InAppPurchaseLibrary.purchase.
     */
    private fun startPurchase(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()

        val diagnosticInfo =
            MRGSIntegrationCheck.getDiagnosticInfo(
                BillingDiagnostic::class.java
            )
        diagnosticInfo.buyProduct()

        // Recorded before validation, so a later requestFail without a sku still resolves to this
        // product.
        pendingPurchaseRequest = Optional.of(request)

        // The activity is only required to be non-null; the purchase call itself is given the
        // context.
        val activity = MRGService.getInstance().currentActivity
        val productOptional = findProduct(request.productId)
        if (!productOptional.isPresent) {
            val error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                "Invalid SKU: " + request.productId
            )
            reportPurchaseFailure(error, BillingProduct(request.productId))
            return
        }

        val product = productOptional.get()
        if (activity == null) {
            reportPurchaseFailure(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null"
                ), product
            )
            return
        }

        val user = MRGSUsers.getInstance().currentUserIdOptional
        if (!user.isPresent) {
            val error =
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.PurchasesAreUnavailableForUser,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!"
                )
            reportPurchaseFailure(error, product)
            return
        }

        val payload = request.developerPayload.orElse(null)
        // The limit counts UTF-8 bytes, not characters. For example, 200 characters that each
        // encode to two bytes give 400 bytes and are rejected.
        if (payload != null && payload.toByteArray().size > 255) {
            val error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InnerError,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            )
            reportPurchaseFailure(error, product)
            return
        }

        // Stored before the readiness check, so a failure report from here on can attach the
        // payload.
        payloadStorage.putPayload(request.productId, payload)

        checkAvailability(context) { isAvailable: Boolean, reason: String? ->
            if (!isAvailable) {
                restoreRunning = false
                val error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    if (reason == null) "buyItem failed, case service unavailable" else reason
                )
                reportPurchaseFailure(error, product)
                return@checkAvailability
            }

            val sku = product.sku
            val developerPayload = request.developerPayload.orElse(null)
            // The library's callback receives this product captured, so the response is matched to
            // it and not looked up again.
            BillingMetrics.logPurchasingEvent()
            InAppPurchaseLibrary.purchase(
                context, sku, developerPayload
            ) { response -> this.handlePurchaseResponse(product, response) }
        }
    }

    /**
     * Sorts the library's answer into four outcomes. A null response, an error, and a missing JSON
     * body are reported as failures, except error 2581004, which is reported as cancelled. A JSON
     * body is parsed into a StoredPurchase and handled as a transaction.
     */
    private fun handlePurchaseResponse(product: JsonProduct, response: GraphResponse?) {
        MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted")
        MRGSLog.function()

        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null")
            val error =
                MRGSBillingError.facebookError(1, "Purchase response is null")
            reportPurchaseFailure(error, product)
            return
        }

        val responseError = response.error
        if (responseError != null) {
            // Error 2581004 is reported as a cancelled purchase
            if (responseError.errorCode == 2581004) {
                BillingMetrics.logCanceledEvent()
                MRGSLog.function()

                val errorCode = responseError.errorCode
                val userMessage: String = "User canceled purchase"
                val error = MRGSBillingError.facebookError(errorCode, userMessage)
                // The cancelled result carries the product's own developerPayload, not the payload
                // kept in payloadStorage.
                val result: BankPurchaseResult = BankPurchaseResult(
                    product.sku, product, error,
                    product.developerPayload
                )
                notifyCancelledPurchase(result)
                return
            }

            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + responseError)
            BillingMetrics.logFailedEvent()
            val errorCode = responseError.errorCode
            val userMessage = responseError.errorMessage
            val error = MRGSBillingError.facebookError(errorCode, userMessage)
            reportPurchaseFailure(error, product)
            return
        }

        val jPurchase = response.getJSONObject()
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null")
            val error =
                MRGSBillingError.facebookError(0, "purchase response is null")
            reportPurchaseFailure(error, product)
            return
        }

        BillingMetrics.logPurchasedEvent()
        // StoredPurchase.fromJson is not guarded here; only the collector loops catch parse
        // errors.
        handleTransaction(StoredPurchase.fromJson(jPurchase))
    }

    /**
     * Shared by new purchases and restore entries. It copies the purchase onto the stored product
     * and builds a transaction. A cached validation for this id and user reports success at once.
     * Otherwise the result is kept pending and a receipt is queued for the server, unless one for
     * this sku is already waiting.
     */
    private fun handleTransaction(purchase: StoredPurchase) {
        MRGSLog.function()
        MRGSLog.function()

        val sku = purchase.sku
        val productOptional = findProduct(sku)
        if (productOptional.isPresent) {
            // The fields are written onto the product instance held in the map, so later reads of
            // that product see the latest transaction's id, raw data and token.
            val product = productOptional.get() as BillingProduct
            product.transactionId = purchase.paymentId
            product.rawPurchaseInfo = purchase.originalPurchase.toString()
            product.purchaseToken = purchase.purchaseToken

            val signature = purchase.signedRequest
            val payload = purchase.developerPayload

            MRGSLog.vp("dataSignature = $signature")
            MRGSLog.vp("payload = $payload")

            val transaction = BankTransaction()
            transaction.setTransactionId(purchase.paymentId)
            transaction.setRawPurchaseResult(purchase.originalPurchase.toString())
            transaction.setSignature(signature)
            transaction.setOriginalPurchaseTime(purchase.purchaseTime)

            val productSku = product.sku
            val purchaseResultOptional: Optional<MRGSBankPurchaseResult?> = Optional.of(
                BankPurchaseResult(
                    productSku, product, transaction, payload
                )
            )

            // The lookup uses the current user, or an empty string when none is set, so the same
            // payment cached under another user does not match.
            val id = transaction.transactionId
            val user = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            val cachedValidation =
                transactionRecords.findTransaction(id, user)

            // On a hit, the cached validation is merged as already checked, and success is
            // reported without asking the server or consuming again.
            if (cachedValidation != null) {
                BillingUtils.mergeTransactionData(
                    transaction,
                    ValidationResult(cachedValidation.getValidationResult(), true)
                )
                notifyPurchaseResult(purchaseResultOptional)
                return
            }

            // Overwritten by each handled transaction; during a restore it holds the last one, and
            // buildPurchaseResult rebuilds from the purchase when the ids differ.
            pendingPurchaseResult = purchaseResultOptional

            // While a receipt for this sku awaits an answer, nothing is sent and nothing is
            // reported from here.
            if (!pendingSkus.contains(product.sku)) {
                val purchaseReceipt =
                    MRGSRequest.BankCheckReceipt(false)
                val price = purchase.price
                if (MRGSStringUtils.isNotEmpty(price)) {
                    purchaseReceipt.setPrice(price.toDouble(), purchase.currency)
                }
                purchaseReceipt
                    .setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(purchase.signedRequest)
                    .setTransactionId(purchase.paymentId)
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName())

                if (product.type == "cons") {
                    // consumables take the user stored along with the payload
                    purchaseReceipt.setUserId(
                        payloadStorage.retrieveUserFromPayload(purchase.sku)
                            .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                    )
                } else {
                    // Non-consumable types always take the user that is currently signed in.
                    purchaseReceipt.setUserId(
                        MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    )
                }
                purchaseReceipt.setProductType(product.type)

                MRGSLog.vp("billing params2Send = " + purchaseReceipt.build())
                // The sku is marked before the receipt is queued, so a repeat call for it skips
                // sending until requestSuccess or requestFail removes it.
                pendingSkus.add(purchase.sku)

                // The receipt goes out through the transfer buffer, and the answer returns through
                // requestSuccess or requestFail.
                MRGSTransferManager.addToSendingBuffer(purchaseReceipt)
                MRGSLog.d("Product info was send")
            }
        } else {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "[MRGS] purchaseComplete failed, case product item is null"
            )
            reportPurchaseFailure(error, findProduct(sku).orElse(null))
        }
    }

    /**
     * Logs and uploads the error text, then posts a failed result to the UI thread. The result has
     * an empty sku and payload when no product is given. It may also poll the restore queue.
     */
    private fun reportPurchaseFailure(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)

        val productSku = (if (product != null) product.sku else "")
        val transaction = BankTransactionMapper.toBankTransaction(product)
        // With no product, the payload is looked up with a null sku.
        val extraPayload = payloadStorage.getPayload(if (product != null) product.sku else null)
        val failedResult = BankPurchaseResult(
            productSku, product, transaction, error, extraPayload.orElse("")
        )
        postFailedPurchase(failedResult)
    }

    /**
     * An empty optional reports nothing; otherwise success is delivered on the UI thread.
     */
    private fun notifyPurchaseResult(response: Optional<MRGSBankPurchaseResult?>) {
        if (!response.isPresent()) {
            return
        }
        val result = response.get()
        MRGSThreadUtil.runOnUiThread(Runnable { notifySuccessfulPurchase(result) })
    }

    /**
     * Runs after the server confirmed the purchase. In the background it fetches the user's
     * purchases and picks the first parsed entry with this sku. An entry already marked consumed
     * reports success at once; any other is passed to consumePurchase. Every error along the way
     * is reported as a purchase failure.
     */
    private fun consumeExistingPurchase(product: JsonProduct, validationResult: ValidationResult) {
        MRGSLog.function()

        MRGSThreadUtil.invokeInBackground(Runnable {
            InAppPurchaseLibrary.getPurchases(context) { response ->
                if (response == null) {
                    val error = MRGSBillingError.facebookError(
                        1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                    )
                    reportPurchaseFailure(error, product)
                    return@getPurchases
                }

                val responseError = response.error
                if (responseError != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + responseError)
                    val errorCode = responseError.errorCode
                    val userMessage = responseError.errorMessage
                    val error = MRGSBillingError.facebookError(errorCode, userMessage)
                    reportPurchaseFailure(error, product)
                    return@getPurchases
                }

                // A response without an array counts as having no purchases and fails the
                // confirmed purchase.
                val unconsumed: JSONArray? = response.getJSONArray()

                if (unconsumed == null) {
                    val error = MRGSBillingError.facebookError(
                        1,
                        "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"
                    )
                    reportPurchaseFailure(error, product)
                    return@getPurchases
                }

                var purchase: StoredPurchase? = null
                // Entries that fail to parse are logged and skipped, and the first match wins. For
                // example, for sku A the list [A unparseable, B, A] selects the entry at index 2.
                for (i in 0..<unconsumed.length()) {
                    try {
                        val data: JSONObject = unconsumed.getJSONObject(i)
                        val candidate: StoredPurchase = StoredPurchase.fromJson(data)
                        if (product.sku == candidate.sku) {
                            purchase = candidate
                            break
                        }
                    } catch (e: Throwable) {
                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + e)
                    }
                }

                if (purchase == null) {
                    val error = MRGSBillingError.facebookError(
                        1,
                        "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"
                    )
                    reportPurchaseFailure(error, product)
                    return@getPurchases
                }

                // An already consumed purchase skips the consume call
                if (purchase.isConsumed) {
                    // Non-consumables are cached so that a later restore of the same payment skips
                    // the server check in handleTransaction.
                    if (product.type != "cons") {
                        val paymentId = purchase.paymentId
                        val authorizedUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                        val originalJson: JSONObject = validationResult.getOriginalJson()
                        transactionRecords.saveTransaction(
                            CachedValidation(
                                paymentId,
                                authorizedUserId,
                                originalJson
                            )
                        )
                    }
                    // The pending result supplies the transaction and payload only when its
                    // transaction id equals this purchase's payment id.
                    val result = Optional.ofNullable<MRGSBankPurchaseResult?>(
                        buildPurchaseResult(
                            product,
                            validationResult,
                            purchase,
                            pendingPurchaseResult
                        )
                    )
                    notifyPurchaseResult(result)
                } else {
                    consumePurchase(product, purchase, validationResult)
                }
            }
        })
    }

    /**
     * Consumes with the token that handleTransaction wrote onto the product. It then caches
     * non-consumables and reports success built from the confirmed validation, and reports a
     * failure on a null or erroneous response.
     */
    private fun consumePurchase(
        product: JsonProduct,
        purchase: StoredPurchase,
        validationResult: ValidationResult
    ) {
        MRGSLog.function()

        MRGSThreadUtil.invokeInBackground(Runnable {
            InAppPurchaseLibrary.consumePurchase(
                context,
                product.purchaseToken
            ) { response ->
                if (response == null) {
                    val error = MRGSBillingError.facebookError(
                        1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                    )
                    reportPurchaseFailure(error, product)
                    return@consumePurchase
                }

                val responseError = response.error
                if (responseError != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + responseError)
                    val errorCode = responseError.errorCode
                    val userMessage = responseError.errorMessage
                    val error = MRGSBillingError.facebookError(errorCode, userMessage)
                    reportPurchaseFailure(error, product)
                    return@consumePurchase
                }

                if (product.type != "cons") {
                    val paymentId = purchase.paymentId
                    val authorizedUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    val originalJson: JSONObject = validationResult.getOriginalJson()
                    transactionRecords.saveTransaction(
                        CachedValidation(
                            paymentId,
                            authorizedUserId,
                            originalJson
                        )
                    )
                }

                val result = Optional.ofNullable<MRGSBankPurchaseResult?>(
                    buildPurchaseResult(
                        product,
                        validationResult,
                        purchase,
                        pendingPurchaseResult
                    )
                )
                notifyPurchaseResult(result)
            }
        })
    }

    /**
     * Loads the library catalog once per instance and returns every entry that parses, typed from
     * the request's sku-to-type pairs. Entries that fail to parse are logged and dropped; a
     * catalog error reaches onFailed.
     */
    internal class ProductCollector(
        context: Context,
        request: MRGSBankProductsRequest
    ) : Collector<MutableList<JsonProduct?>?> {
        private val products: MutableList<JsonProduct?>
        /**
         * When the request repeats a sku, the last pair's type wins.
         */
        private val typesBySku = TreeMap<String?, String?>()
        private val context: Context?
        private var callback: Collector.ResultCallback<MutableList<JsonProduct?>?>? = null

        init {
            this.context = context
            // The size is only an initial capacity; the list holds whatever the catalog returns,
            // requested or not.
            products = ArrayList<JsonProduct?>(request.items.size)
            for (pair in request.items) {
                typesBySku.put(pair.first, pair.second)
            }
        }

        override fun collect(callback: Collector.ResultCallback<MutableList<JsonProduct?>?>) {
            this.callback = callback

            loadCatalog()
        }

        private fun loadCatalog() {
            InAppPurchaseLibrary.getCatalog(context) { response -> this.handleCatalogResponse(response) }
        }

        private fun handleCatalogResponse(response: GraphResponse) {
            // A catalog error fails the whole load, and no partial list is returned.
            if (response.error != null) {
                val responseError = response.error!!
                val userMessage = responseError.errorMessage

                MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error loading skuDetails. Response message: $responseError")
                this.callback!!.onFailed(
                    MRGSBillingError.facebook(
                        responseError.errorCode,
                        userMessage
                    )
                )
                return
            }

            val catalog = response.getJSONArray()
            // A response without an array succeeds with an empty list, so every requested sku ends
            // up in the failed list.
            if (catalog != null) {
                var i = 0
                while (i < catalog.length()) {
                    try {
                        val skuData = catalog.getJSONObject(i)
                        val product: JsonProduct? = JsonProduct.fromJson(skuData)

                        // A catalog sku missing from the request gets a null type. An entry that
                        // parses to null throws here and is skipped by the catch.
                        product!!.setType(typesBySku.get(product.sku))
                        products.add(product)
                    } catch (e: Throwable) {
                        MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error parse skuDetails: $e")
                    }
                    i++
                }
            }

            // The callback set in collect must be present; collect always sets it before loading.
            callback!!.onSuccess(products)
        }
    }

    /**
     * Loads the user's owned purchases and types each one from the product map. A purchase whose
     * sku has no loaded product throws at product!!, is logged and is skipped.
     */
    internal class OwnedPurchasesCollector(
        context: Context?,
        productsBySku: MutableMap<String?, JsonProduct?>
    ) : Collector<MutableList<StoredPurchase>?> {
        private val productsBySku: MutableMap<String?, JsonProduct?>
        private var context: Context? = null
        private var callback: Collector.ResultCallback<MutableList<StoredPurchase>?>? = null

        init {
            this.context = context
            this.productsBySku = productsBySku
        }

        override fun collect(callback: Collector.ResultCallback<MutableList<StoredPurchase>?>) {
            this.callback = callback

            loadPurchases()
        }

        private fun loadPurchases() {
            InAppPurchaseLibrary.getPurchases(context) { response -> this.handlePurchasesResponse(response) }
        }

        private fun handlePurchasesResponse(response: GraphResponse) {
            if (response.error != null) {
                val error = response.error!!
                val userMessage = error.errorMessage

                MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error loading transactions. Response message: $error")
                this.callback!!.onFailed(MRGSBillingError.facebook(error.errorCode, userMessage))
                return
            }

            val purchaseList = response.getJSONArray()
            if (purchaseList != null) {
                val result: MutableList<StoredPurchase> = ArrayList<StoredPurchase>()

                for (i in 0..<purchaseList.length()) {
                    try {
                        val data: JSONObject = purchaseList.getJSONObject(i)
                        val transaction: StoredPurchase = StoredPurchase.fromJson(data)

                        // For example, owned purchases for A and X with only A loaded return just
                        // A.
                        val product = this.productsBySku.get(transaction.getSku())
                        transaction.setPurchaseType(product!!.type)

                        result.add(transaction)
                    } catch (e: Throwable) {
                        MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error parse skuDetails: $e")
                    }
                }

                this.callback!!.onSuccess(result)
            } else {
                // A response without an array succeeds with an empty list, which makes
                // restoreTransaction report completion at once.
                this.callback!!.onSuccess(ArrayList<StoredPurchase>())
            }
        }
    }

    companion object {
        private const val TAG = "f"

        /**
         * Builds the success result. It reuses the pending transaction when it belongs to the same
         * payment, keeping its payload. Otherwise it rebuilds a transaction from the purchase with
         * the purchase's own payload. In both cases the validation is merged in.
         */
        private fun buildPurchaseResult(
            product: MRGSBillingProduct,
            validationResult: ValidationResult?,
            purchase: StoredPurchase,
            pendingResult: Optional<MRGSBankPurchaseResult?>
        ): BankPurchaseResult {
            val sku = product.sku
            val txn: MRGSBankTransaction? =
                if (pendingResult.isPresent) pendingResult.get().getTransaction() else null

            val transaction: BankTransaction?
            val devPayload: String?

            if (txn is BankTransaction && txn.getTransactionId() == purchase.paymentId) {
                transaction = txn
                devPayload = pendingResult.get().getDeveloperPayload()
            } else {
                transaction = BankTransaction()
                devPayload = purchase.developerPayload
                transaction.setTransactionId(purchase.paymentId)
                transaction.setRawPurchaseResult(purchase.originalPurchase.toString())
                transaction.setSignature(purchase.signedRequest)
                transaction.setOriginalPurchaseTime(purchase.purchaseTime)
            }

            // A null validation leaves the transaction as it was built.
            validationResult?.let { BillingUtils.mergeTransactionData(transaction, it) }

            return BankPurchaseResult(
                sku, product, transaction, devPayload
            )
        }

        /**
         * Stores by sku, so a later load replaces an earlier product with the same sku; a null
         * product throws at product!!.
         */
        private fun storeProduct(billing: FacebookCloudBilling, product: JsonProduct?) {
            MRGSLog.function()
            MRGSLog.d("add item sku: " + product!!.sku + "; item: " + product)
            billing.products.put(product.sku, product)
            MRGSLog.d("size: " + billing.products.size)
        }
    }
}
