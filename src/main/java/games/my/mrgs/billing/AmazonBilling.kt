/*
 * Connects the shared billing interface to the Amazon Appstore in-app purchasing and licensing
 * SDKs: it loads and caches product data, starts purchases, sends each new receipt to the server
 * for validation, and reports results to the delegate on the UI thread. A purchase runs buyItem,
 * startPurchase, PurchasingService.purchase and onPurchaseResponse, then is either answered from a
 * stored validation or passed to verifyPurchase, whose queued request is answered through
 * requestSuccess or requestFail. A restore runs restoreTransaction and onPurchaseUpdatesResponse,
 * then restorePurchases on a background thread, which verifies each receipt. Products must be
 * loaded before a purchase or restore can succeed, because every step looks the product up by SKU.
 * Pending maps keyed by request id or receipt id link the SDK callbacks to the server answers.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.amazon.device.drm.LicensingService
import com.amazon.device.drm.model.AppstoreSDKModes
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.internal.AmazonActivityNotifier
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.CachedValidation
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.RequestCallback
import games.my.mrgs.billing.internal.TransactionCache
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSSharedPreferences
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer
import games.my.mrgs.utils.optional.Optional
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Built only through create(); it registers itself as the SDK listener and as the callback for
 * server validation answers.
 */
internal class AmazonBilling private constructor(context: Context) : MRGSBilling(), PurchasingListener,
    RequestCallback {
    /**
     * When empty, every products, purchase and restore notification is dropped without error.
     */
    private var delegate: Optional<MRGSBillingDelegate?> = Optional.empty<MRGSBillingDelegate?>()
    /**
     * Keyed by SKU and filled only by successful product data responses; a refetch replaces
     * entries with the same SKU and adds new ones, but never removes any.
     */
    private val products: MutableMap<String?, MRGSBillingProduct?> = ConcurrentHashMap<String?, MRGSBillingProduct?>()
    /**
     * Zero until the first successful product data response, so the first requestProductsInfo
     * always fetches from the store.
     */
    private var productsFetchTime: Long = 0
    /**
     * Receipts of the restore in progress, keyed by receipt id; a delegate notification that finds
     * this map empty while a restore runs ends the restore.
     */
    private val pendingReceipts: MutableMap<String?, PendingReceipt?> = ConcurrentHashMap<String?, PendingReceipt?>()
    /**
     * Maps the SDK request id of each started purchase to its product, so a failed purchase
     * response can report which product failed.
     */
    private val pendingPurchases: MutableMap<RequestId?, MRGSBillingProduct?> =
        ConcurrentHashMap<RequestId?, MRGSBillingProduct?>()
    private var autoRestoreEnabled = false
    private var sandboxMode = false
    private val payloadStorage = PayloadStorage()
    private val transactionCache = TransactionCache()

    /**
     * Volatile because restorePurchases reads it on a background thread while the UI thread sets
     * and clears it.
     */
    @Volatile
    private var restoreRunning = false
    /**
     * Receipts sent to the server and not yet answered, keyed by receipt id; verifyPurchase skips
     * a receipt already here, and requestSuccess needs the entry to finish the purchase.
     */
    private val pendingRequests: MutableMap<String?, PendingReceipt?> =
        Collections.synchronizedMap<String?, PendingReceipt?>(HashMap<String?, PendingReceipt?>())

    /**
     * If the licensing classes are absent, Class.forName throws ClassNotFoundException, so
     * create() fails and no instance exists.
     */
    init {
        // only to check if classes are present
        Class.forName("com.amazon.device.drm.LicensingService")

        // Listener registration and license checks run on the UI thread; any exception there is
        // only logged, leaving an instance that gets no SDK callbacks.
        MRGSThreadUtil.runOnUiThread {
            try {
                PurchasingService.registerListener(context, this@AmazonBilling)
                val currentActivity = MRGService.getInstance().currentActivity
                if (currentActivity != null) {
                    AmazonActivityNotifier.notifyActivityVisible(currentActivity)
                }

                // Until this callback arrives sandboxMode stays false, so receipts verified before
                // it would be sent with sandbox set to false.
                LicensingService.verifyLicense(context) { response ->
                    MRGSLog.d("AmazonBilling#verifyLicense - $response")
                    val appstoreSDKMode = LicensingService.getAppstoreSDKMode()
                    sandboxMode = AppstoreSDKModes.SANDBOX.name == appstoreSDKMode
                }
            } catch (exc: Exception) {
                MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", exc)
            }
        }
    }

    /**
     * Pairs a receipt with the store user data that verifyPurchase sends; SKU and receipt id are
     * copied out once because they serve as map keys.
     */
    private class PendingReceipt(val receipt: Receipt, val userData: UserData) {
        val sku: String?
        val receiptId: String?

        init {
            this.sku = receipt.getSku()
            this.receiptId = receipt.getReceiptId()
        }
    }


    override fun getBillingName(): String {
        return "amazon"
    }

    /**
     * Availability depends only on whether the purchasing SDK class can be loaded; the context is
     * not used.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        try {
            Class.forName("com.amazon.device.iap.PurchasingService")
            return true
        } catch (exc: ClassNotFoundException) {
            return false
        }
    }

    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context))
        }
    }

    /**
     * When enabled, every products response delivered to the delegate also starts
     * restoreTransaction.
     */
    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("a" + " autoRestoreTransactions is " + (if (enabled) "enabled" else "disabled"))
        autoRestoreEnabled = enabled
    }

    override fun getLoadedProducts(): MutableList<MRGSBillingProduct?> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct?>(products.values)
    }

    /**
     * Returns null for a null or empty SKU and for any SKU not yet loaded.
     */
    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        if (sku.isNullOrEmpty() || !products.containsKey(sku)) return null

        return products[sku]
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable<MRGSBillingDelegate?>(delegate)
    }

    override fun redeemPromoCode(promoCode: String) {
    }

    override fun buyItem(sku: String?) {
        MRGSLog.function()

        buyItem(sku, null)
    }

    /**
     * A null SKU is reported as a failed purchase with no product, so the delegate still gets a
     * callback.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()

        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null)
            return
        }

        val request = MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload)
        startPurchase(request)
    }

    override fun buyItem(request: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        if (request == null) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"),
                null
            )
            return
        }

        startPurchase(request)
    }

    /**
     * Serves from the cache only when products exist, the cache is under five minutes old and
     * every requested id is cached. For example, after a fetch at time T, a request at T plus four
     * minutes for two cached ids is answered from the cache, while the same request at T plus six
     * minutes goes to the store. A cached answer lists every cached product, not only the
     * requested ones.
     */
    override fun requestProductsInfo(request: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.function()

        if (request == null || request.isEmpty) {
            notifyProductsError(
                BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")
                )
            )
            return
        }

        // Collected into a set, so ids repeated in the request are asked for once.
        val productIds: MutableSet<String?> = HashSet<String?>()
        for (pair in request.items) {
            productIds.add(pair.first)
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()

        if (products.isEmpty() || System.currentTimeMillis() > productsFetchTime + productsCacheMillis) {
            PurchasingService.getProductData(productIds)
            return
        }

        // A single missing id triggers a store fetch for the whole requested set; the answer
        // arrives later in onProductDataResponse.
        for (productId in productIds) {
            if (!products.containsKey(productId)) {
                PurchasingService.getProductData(productIds)
                return
            }
        }

        notifyProductsResponse(
            BankProductsResponse.newInstance(
                ArrayList<MRGSBillingProduct?>(products.values),
                Collections.emptyList<String>()
            )
        )
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        // Restore needs loaded products, because each receipt is matched to a cached product by
        // SKU; without them the restore completes at once.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            notifyRestoreCompleted()
            return
        }

        // A second call during a restore is ignored and gets no completion callback of its own;
        // the running restore will send one.
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        restoreRunning = true
        // Receipts left from an earlier restore are dropped so the completion check counts only
        // this one.
        pendingReceipts.clear()
        // Passing true asks the SDK for the full purchase history rather than only changes since
        // the last call.
        PurchasingService.getPurchaseUpdates(true)
    }

    /**
     * Opens the subscription management page through an ACTION_VIEW intent started from the given
     * activity.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions"))
        activity.startActivity(browserIntent)
    }

    /**
     * Runs when the server accepts a receipt. It clears the stored purchaser for the receipt,
     * removes it from both pending maps, reports fulfillment to the store, stores the validation
     * for non-consumable products and delivers the success to the delegate.
     */
    override fun requestSuccess(validation: ValidationResult, paramsPOST: MRGSMap) {
        val sq = validation.getSqOrProductId()

        MRGSPayLog.log("AmazonBilling ", "request success for item: $sq")
        MRGSPayLog.instance().clear()
        // The receipt id is read back from the transactionId field that verifyPurchase put into
        // the POST body.
        val receiptId = paramsPOST.getFromPath<Any?>("POST", "transactionId")?.toString()

        if (receiptId == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"), getProductInfo(sq))
            return
        }

        val preferences = MRGSSharedPreferences.newInstance("amazon.receipt.preferences")
        // The receipt id to user id entry written in onPurchaseResponse is only needed until the
        // server accepts the receipt.
        preferences.edit().remove(receiptId).apply()

        // Removed before delivery, so the success notification can see an empty map and end a
        // running restore.
        pendingReceipts.remove(receiptId)

        // Without the pending entry the purchase is reported as failed and fulfillment is not
        // reported to the store.
        val pendingReceipt = this.pendingRequests.remove(receiptId)
        if (pendingReceipt == null) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(3, "couldn't find purchase info."),
                getProductInfo(sq)
            )
            return
        }
        // Fulfillment is reported only after the server has accepted the receipt and its pending
        // entry was found.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)

        val product = getProductInfo(sq) as BillingProduct?
        if (!validation.isCache() && product != null && product.type != "cons") {
            val userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")
            val cachedValidation =
                CachedValidation(pendingReceipt.receiptId.orEmpty(), userId, validation.getOriginalJson())
            transactionCache.saveTransaction(cachedValidation)
        }

        val payload = payloadStorage.getPayload(sq).orElse("")
        val mrgsPurchase = BankTransaction()
        mrgsPurchase.transactionId = pendingReceipt.receiptId
        mrgsPurchase.rawPurchaseResult = pendingReceipt.receipt.toJSON().toString()
        val purchaseDate = pendingReceipt.receipt.getPurchaseDate()
        // A receipt without a purchase date gets an original purchase time of 0.
        mrgsPurchase.originalPurchaseTime = if (purchaseDate != null) (purchaseDate.time) else 0
        BillingUtils.mergeTransactionData(mrgsPurchase, validation)
        deliverPurchaseResult(
            Optional.ofNullable<MRGSBillingEntities.MRGSBankPurchaseResult>(
                BankPurchaseResult(
                    sq,
                    product,
                    mrgsPurchase,
                    payload
                )
            )
        )
    }


    /**
     * Runs when the server rejects a receipt or the request fails. The same stored entries as on
     * success are cleared, so the receipt can be sent again by a later purchase response or
     * restore.
     */
    override fun requestFail(code: Int, message: String?, sq: String?, requestParams: MRGSMap?) {
        MRGSPayLog.log("AmazonBilling ", "request fail for item: $sq")
        val receiptId = requestParams?.getFromPath<Any?>("POST", "transactionId")?.toString()

        if (receiptId != null) {
            val preferences =
                MRGSSharedPreferences.newInstance("amazon.receipt.preferences")
            preferences.edit().remove(receiptId).apply()
            pendingReceipts.remove(receiptId)
            pendingRequests.remove(receiptId)
        }

        // Sends the accumulated payment log to the server with the failure message.
        MRGSPayLog.instance().sendToServer(message)
        val item = getProductInfo(sq)
        val product = item as BillingProduct?
        if (null != product) {
            // The failed receipt id is written onto the cached product object, which the failure
            // result carries.
            product.transactionId = receiptId
        }

        reportPurchaseError(MRGSBillingError.MRGSBillingError(code, message), product)
    }

    /**
     * On success each store product becomes a BillingProduct and is added to both the result list
     * and the cache. Any other status is reported as a products error with code 3 and the status
     * ordinal.
     */
    override fun onProductDataResponse(response: ProductDataResponse?) {
        when (response!!.getRequestStatus()) {
            ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                val data = response.getProductData()
                val result: MutableList<MRGSBillingProduct?> = ArrayList<MRGSBillingProduct?>(data.size)
                for (product in data.values) {
                    val item = BillingProduct()
                    item.sku = product.getSku()
                    item.price = product.getPrice()
                    item.title = product.getTitle()
                    val productType = product.getProductType()
                    // Type codes: CONSUMABLE maps to "cons", ENTITLED to "noncons", SUBSCRIPTION
                    // to "subs", and any other value to "Unknown".
                    val type = if (productType == ProductType.CONSUMABLE) "cons" else (if (productType == ProductType.ENTITLED) "noncons" else if (productType == ProductType.SUBSCRIPTION) "subs" else "Unknown")
                    item.type = type
                    item.description = product.getDescription()
                    result.add(item)

                    MRGSLog.function()
                    MRGSLog.d("add item sku: " + item.sku + "; item: " + item)
                    products.put(item.sku, item)
                    MRGSLog.d("size: " + products.size)
                }

                // A null unavailable-SKU set from the SDK is replaced by an empty set.
                val unavailableSkus =
                    if (response.getUnavailableSkus() != null) response.getUnavailableSkus() else HashSet<String?>()
                // Set only on success, so a failed fetch leaves the previous cache age in place.
                productsFetchTime = System.currentTimeMillis()
                notifyProductsResponse(BankProductsResponse.newInstance(result, unavailableSkus))
            }

            else -> {
                notifyProductsError(
                    BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(
                            3,
                            "Amazon just return failed status: " + response.getRequestStatus().ordinal
                        )
                    )
                )
            }
        }
    }

    /**
     * A successful purchase is recorded, then either delivered from a stored validation or sent
     * for server verification; a failed one is mapped to an error for the product found by request
     * id. In both cases the request id entry is removed at the end.
     */
    override fun onPurchaseResponse(response: PurchaseResponse?) {
        if (response!!.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.function()

            val receipt = response.getReceipt()
            // Save receiptId -> userId
            val preferences =
                MRGSSharedPreferences.newInstance("amazon.receipt.preferences")
            val editor = preferences.edit()
            val userId = MRGSUsers.getInstance().getCurrentUserId()
            editor.putString(receipt.getReceiptId(), userId)
            editor.apply()


            val sku = response.getReceipt().getSku()
            val product = getProductInfo(sku) as BillingProduct?
            if (product == null) {
                // The purchase went through at the store, but the SKU is not among the loaded
                // products, so it is reported as a failure.
                reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: $sku"),
                    null
                )
            } else {
                val payload = payloadStorage.getPayload(sku).orElse("")
                val mrgsPurchase = BankTransaction.fromPurchase(response)
                product.transactionId = mrgsPurchase.transactionId
                product.rawPurchaseInfo =
                    mrgsPurchase.rawPurchaseResult


                val transactionId = mrgsPurchase.transactionId
                val currentUserId =
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")
                // A stored validation for this receipt and user is delivered directly without
                // contacting the server. In this branch fulfillment is not reported to the store.
                val cachedValidation = transactionCache.findTransaction(transactionId, currentUserId)
                if (cachedValidation != null) {
                    val validation = cachedValidation.getValidationResult()
                    BillingUtils.mergeTransactionData(mrgsPurchase, ValidationResult(validation, true))
                    deliverPurchaseResult(
                        Optional.of<MRGSBillingEntities.MRGSBankPurchaseResult>(
                            BankPurchaseResult(
                                sku,
                                product,
                                mrgsPurchase,
                                payload
                            )
                        )
                    )
                } else {
                    verifyPurchase(
                        product,
                        PendingReceipt(response.getReceipt(), response.getUserData()),
                        currentUserId,
                        payload
                    )
                }
            }
        } else {
            // May be null when the request id was not recorded, in which case the error carries no
            // product.
            val product = pendingPurchases[response.getRequestId()]
            val error: MRGSError

            // ALREADY_PURCHASED is reported with code 1; INVALID_SKU, NOT_SUPPORTED, FAILED and
            // any other status use code 3 with differing messages.
            when (response.getRequestStatus()) {
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> error =
                    MRGSBillingError.MRGSBillingError(
                        1,
                        "[Billing] Already purchased"
                    )

                PurchaseResponse.RequestStatus.INVALID_SKU -> error =
                    MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Invalid sku"
                    )

                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> error =
                    MRGSBillingError.MRGSBillingError(
                        3,
                        "[Billing] Not supported"
                    )

                PurchaseResponse.RequestStatus.FAILED -> error = MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Failed"
                )

                else -> error = MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Unknown error"
                )
            }

            reportPurchaseError(error, product)
        }

        // Removed whatever the status, so each request id entry lives only until its response
        // arrives.
        pendingPurchases.remove(response.getRequestId())
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
        // Ends the restore: clears the pending receipts, resets the running flag and notifies
        // completion; a null or empty message skips the log line.
        val logAndCancelError = Consumer { message: String? ->
            if (MRGSStringUtils.isNotEmpty(message)) {
                MRGSLog.d(message)
            }
            pendingReceipts.clear()
            restoreRunning = false
            notifyRestoreCompleted()
        }


        if (response!!.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            logAndCancelError.accept("restoreTransaction failed: status - " + response.getRequestStatus().ordinal)
            return
        }

        val receipts = response.getReceipts()
        for (receipt in receipts) {
            // Canceled receipts are only logged and never verified or reported.
            if (receipt.isCanceled()) {
                MRGSLog.d("a canceled purchase: " + receipt.getSku() + " transactionId: " + receipt.getReceiptId() + " purchase date: " + receipt.getPurchaseDate() + " cancelData: " + receipt.getCancelDate())
                continue
            }

            // Keyed by receipt id, so a receipt listed twice is kept once.
            pendingReceipts.put(receipt.getReceiptId(), PendingReceipt(receipt, response.getUserData()))
        }

        // With nothing but canceled receipts, or none at all, the restore ends at once.
        if (pendingReceipts.isEmpty()) {
            logAndCancelError.accept("restoreTransaction receipts list is empty")
            return
        }

        // Verification runs on a background thread; its preference reads and server queuing are
        // kept off the SDK callback.
        MRGSThreadUtil.invokeInBackground(Runnable { this.restorePurchases(logAndCancelError) })
    }

    override fun onUserDataResponse(response: UserDataResponse?) {
        Log.w("AmazonBilling ", "PurchasingListener.onUserDataResponse not implemented")
    }

    /**
     * Checks run in this order: known product, current activity, signed-in user, payload size. The
     * first failing check reports an error and the store is not called. For example, a payload of
     * 200 two-byte UTF-8 characters is 400 bytes, over the 255-byte limit, and is rejected.
     */
    private fun startPurchase(mrgsPurchaseRequest: MRGSBillingEntities.MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()

        var error: MRGSError?

        val activity = MRGService.getInstance().currentActivity
        val item = getProductInfo(mrgsPurchaseRequest.productId)
        if (item == null) {
            // The error carries a new product built from the requested id, so the delegate can
            // tell which SKU was unknown.
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + mrgsPurchaseRequest.productId),
                BillingProduct(mrgsPurchaseRequest.productId)
            )
            return
        }

        if (activity == null) {
            error =
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null")
            reportPurchaseError(error, item)
            return
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            error = MRGSBillingError.unknownUser()
            reportPurchaseError(error, item)
            return
        }

        val developerPayload = mrgsPurchaseRequest.developerPayload.orElse(null)
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            error = MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InnerError,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            )
            reportPurchaseError(error, item)
            return
        }

        // Stored by product id; later steps read it back by receipt SKU and send it with the
        // validation request.
        payloadStorage.putPayload(mrgsPurchaseRequest.productId, developerPayload)

        BillingMetrics.logPurchasingEvent()
        // The returned request id links the later onPurchaseResponse back to this product.
        val requestId = PurchasingService.purchase(item.sku)
        pendingPurchases.put(requestId, item)
    }


    /**
     * Runs on the UI thread. After the delegate callback, a running restore ends once no pending
     * receipts remain, so the last delivered receipt triggers the completion callback.
     */
    private fun notifySuccessfulPurchase(mrgsPurchaseResult: MRGSBillingEntities.MRGSBankPurchaseResult) {
        if (delegate.isPresent()) {
            (delegate.get() as MRGSBillingDelegate).onReceiveSuccessfulPurchase(mrgsPurchaseResult)
        }
        if (restoreRunning && pendingReceipts.isEmpty()) {
            restoreRunning = false
            notifyRestoreCompleted()
        }
    }

    /**
     * Mirrors notifySuccessfulPurchase, so failed receipts also count toward ending a running
     * restore.
     */
    private fun notifyFailedPurchase(mrgsPurchaseResult: MRGSBillingEntities.MRGSBankPurchaseResult) {
        if (delegate.isPresent()) {
            (delegate.get() as MRGSBillingDelegate).onReceiveFailedPurchase(mrgsPurchaseResult)
        }
        if (restoreRunning && pendingReceipts.isEmpty()) {
            restoreRunning = false
            notifyRestoreCompleted()
        }
    }

    /**
     * The delegate gets the products first, and only then can auto-restore start, which needs the
     * products cache already filled.
     */
    private fun notifyProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent()) {
                delegate.get()!!.onReceiveProductsResponse(response)
            }

            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        })
    }

    private fun notifyProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent()) {
                delegate.get()!!.onReceiveProductsError(response)
            }
        })
    }

    /**
     * Builds a failed result from the product, or an empty item id and no payload key when product
     * is null, and posts it to the UI thread.
     */
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product)

        val itemId = if (product != null) product.sku else ""
        val transaction = BankTransactionMapper.toBankTransaction(product)
        val payload = payloadStorage.getPayload(if (product != null) product.sku else null)
        postFailedPurchase(
            BankPurchaseResult(
                itemId, product, transaction, error,
                payload.orElse("")
            )
        )
    }

    /**
     * An empty optional is ignored and no delegate callback is sent.
     */
    private fun deliverPurchaseResult(purchaseResult: Optional<MRGSBillingEntities.MRGSBankPurchaseResult>) {
        if (!purchaseResult.isPresent()) return

        val result = purchaseResult.get()
        MRGSThreadUtil.runOnUiThread(Runnable { this.notifySuccessfulPurchase(result) })
    }

    private fun postFailedPurchase(purchaseResult: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(Runnable { this.notifyFailedPurchase(purchaseResult) })
    }

    /**
     * Iterates a copy because failing receipts are removed from pendingReceipts during the loop.
     * Each receipt is failed if its SKU is not loaded or no user can be found; otherwise it is
     * queued for server verification. The user is the one stored for the receipt at purchase time,
     * else the current user.
     */
    private fun restorePurchases(logAndCancelError: Consumer<String?>) {
        var hasAtLeastOnePurchase = false
        for (receipt in ArrayList<PendingReceipt?>(pendingReceipts.values)) {
            val sku = receipt!!.sku
            val product = getProductInfo(sku) as BillingProduct?
            if (product == null) {
                val errorMsg =
                    "Couldn't find product in cache: $sku for receipt: ${receipt.receipt.getReceiptId()}"
                MRGSLog.d("a restoreTransaction error: " + errorMsg)
                pendingReceipts.remove(receipt.receiptId)
                val error = MRGSBillingError.MRGSBillingError(3, errorMsg)
                val localProd = BillingProduct(sku)
                localProd.transactionId = receipt.receiptId
                localProd.rawPurchaseInfo = receipt.receipt.toJSON().toString()
                reportPurchaseError(error, localProd)
                continue
            }

            val receipt1 = receipt.receipt
            // Mode 0 is Context.MODE_PRIVATE; a receipt with no stored entry yields an empty
            // string, which falls back to the current user.
            val sharedPreferences = MRGService.getAppContext()
                .getSharedPreferences("amazon.receipt.preferences", 0)
            var userId: String? = sharedPreferences.getString(receipt1.getReceiptId(), "")
            if (MRGSStringUtils.isEmpty(userId)) {
                userId = MRGSUsers.getInstance().getCurrentUserId()
            }
            // With neither a stored nor a current user, the receipt fails with code 2 and is
            // removed so the restore can still complete.
            if (MRGSStringUtils.isEmpty(userId)) {
                MRGSLog.d("a" + "Couldn't restore purchase, cause: userId cannot be null or empty.")
                pendingReceipts.remove(receipt.receiptId)
                val error = MRGSBillingError.MRGSBillingError(
                    2,
                    "Couldn't restore purchase, cause: userId cannot be null or empty."
                )
                product.transactionId = receipt.receiptId
                product.rawPurchaseInfo = receipt.receipt.toJSON().toString()
                reportPurchaseError(error, product)
                continue
            }

            // Counted as sent even when verifyPurchase skips a receipt already awaiting a server
            // answer.
            verifyPurchase(product, receipt, userId, payloadStorage.getPayload(sku).orElse(""))
            hasAtLeastOnePurchase = true
        }

        // If every receipt failed locally, no server callbacks will follow, so the restore is
        // ended here, on the UI thread after the failures, unless the last failure ended it.
        if (!hasAtLeastOnePurchase) {
            MRGSThreadUtil.runOnUiThread(Runnable { if (restoreRunning) logAndCancelError.accept(null) })
        }
    }

    /**
     * Queues one validation request per receipt id and records the receipt in pendingRequests; a
     * receipt already awaiting an answer is skipped, so repeated purchase responses or restores do
     * not send it twice. The answer arrives through requestSuccess or requestFail.
     */
    private fun verifyPurchase(
        product: BillingProduct,
        pendingPurchase: PendingReceipt,
        currentUserId: String?,
        payload: String
    ) {
        if (!pendingRequests.containsKey(pendingPurchase.receiptId)) {
            pendingRequests.put(pendingPurchase.receiptId, pendingPurchase)
            MRGSPayLog.log("AmazonBilling ", "verify purchase on server")

            val productMap = MRGSMap()
            productMap.put("localizedDescription", product.description)
            productMap.put("localizedTitle", product.title)
            productMap.put("price", product.price)
            productMap.put("productIdentifier", product.sku)
            productMap.put("type", product.type)

            val validationParams = MRGSMap()

            val queryParam = MRGSMap()
            // The query names the server action and the SKU, which the validation result returns
            // as its item id.
            queryParam.put("action", "BankCheckReceipt")
            queryParam.put("sq", product.sku)
            validationParams.put("GET", queryParam)

            val body = MRGSMap()
            // transactionIdentifier holds the SKU, while transactionId holds the receipt id that
            // requestSuccess and requestFail use to find the pending entries.
            body.put("transactionIdentifier", product.sku)
            body.put("transactionId", pendingPurchase.receiptId)
            body.put("transactionUser", pendingPurchase.userData.getUserId())
            body.put("product", productMap)
            body.put("platform", "Android")
            body.put("billing", "amazon")
            // The body carries both the store user id from the receipt and the game user id chosen
            // by the caller.
            body.put("userId", currentUserId)
            body.put("sandbox", sandboxMode)
            body.put("developerPayload", payload)
            validationParams.put("POST", body)

            val sendingParams = MRGSMap()
            sendingParams.put("SEND_NOW", true )
            sendingParams.put("SECURE", true )
            validationParams.put("SENDING_PARAMS", sendingParams)

            MRGSLog.vp("billing params2Send = $validationParams")

            MRGSTransferManager.addToSendingBuffer(validationParams)
        }
    }

    /**
     * Posted to the UI thread, so it arrives after delegate callbacks already posted.
     */
    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (delegate.isPresent()) {
                delegate.get()!!.onTransactionsRestoreCompleted()
            }
        })
    }

    companion object {
        /**
         * Five minutes, that is 300,000 milliseconds, after which requestProductsInfo fetches from
         * the store again.
         */
        private val productsCacheMillis: Long = TimeUnit.MINUTES.toMillis(5)

        /**
         * Uses the application context; the ClassNotFoundException from the constructor reaches
         * the caller when the licensing classes are missing.
         */
        @JvmStatic
        @Throws(ClassNotFoundException::class)
        fun create(): AmazonBilling {
            val context = MRGService.getAppContext()
            return AmazonBilling(context)
        }
    }
}
