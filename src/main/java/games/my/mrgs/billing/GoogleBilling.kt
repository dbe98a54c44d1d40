/*
 * Connects the Google Play Billing client to the billing framework: it loads product details into
 * an in-memory map, launches purchase and subscription-change flows, and reports every outcome to
 * an optional delegate on the UI thread. Any call that needs a live connection goes through
 * runWhenConnected, which queues it until onBillingSetupFinished releases the queue. Purchases
 * arrive from onPurchasesUpdated or from a restore. Each one is sent as a receipt through the
 * transfer manager, and the server's answer returns through requestSuccess or requestFail, which
 * then consume or acknowledge the purchase. Developer payloads and promo codes are kept per SKU
 * between launch and completion, and acknowledged validations are cached so that processing the
 * same transaction again skips the server.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.CachedValidation
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.RequestCallback
import games.my.mrgs.billing.internal.TransactionCache
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.billing.internal.PurchaseRestorer
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Acts as the purchases listener, the connection listener and the receipt-request callback all at
 * once, so one instance owns a single BillingClient and all of the shared purchase state below.
 */
internal class GoogleBilling : MRGSBilling(),
    BillingApi, PurchasesUpdatedListener,
    BillingClientStateListener, BillingLifecycle, RequestCallback {

    /**
     * True only after a setup response with code OK, and cleared again by a disconnect. It is
     * combined with billingClient.isReady in checkBillingAvailable.
     */
    @Volatile private var connected = false
    /**
     * Set while a startConnection call is in flight, so that repeated connect requests do not
     * start a second connection.
     */
    @Volatile private var connecting = false
    /**
     * When true, every successful product response also triggers restoreTransaction.
     */
    private var autoRestore = false
    /**
     * Guards against overlapping restores. It is cleared when the restore finds nothing, or when
     * the last queued restored purchase has been reported.
     */
    @Volatile private var restoring = false
    /**
     * Every notification checks presence first, so with no delegate the results are dropped.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()

    /**
     * Stores validation results keyed by transaction id and user id, so that processPurchase can
     * finish a purchase it has already validated without sending another receipt.
     */
    private val transactionStore = TransactionCache()
    /**
     * SKU to product details. It is filled only through addProduct after a product load, and a
     * later load of the same SKU replaces the entry.
     */
    private val products: ConcurrentHashMap<String, SkuDetailsProduct> = ConcurrentHashMap()
    /**
     * Runnables waiting for a connection. onBillingSetupFinished drains them whatever the setup
     * result.
     */
    private val pendingActions: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue<Runnable>()
    /**
     * Purchases returned by a restore. While restoring, each pending, successful or failed
     * notification removes one entry, and an empty queue ends the restore.
     */
    private val pendingPurchases: ConcurrentLinkedQueue<Purchase> = ConcurrentLinkedQueue<Purchase>()

    /**
     * The most recent purchase request. Cancel and error callbacks use it to name the product when
     * the library gives no purchase list.
     */
    private var lastPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Set in processPurchase just before a receipt is sent. buildPurchaseResult reuses its payload
     * and transaction when the order id matches.
     */
    private var lastPurchaseResult: Optional<MRGSBankPurchaseResult> = Optional.empty()

    /**
     * A single thread, so startConnection calls run one at a time and off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * SKUs whose receipt has been sent but not yet answered. The list is synchronized because it
     * is changed from background and callback threads.
     */
    private val pendingReceiptSkus = Collections.synchronizedList(ArrayList<String>())
    /**
     * Per-SKU developer payload, user id and promo code, written at launch and read when the
     * purchase completes, fails or is cancelled.
     */
    private val payloadStorage = PayloadStorageV2()

    private val billingClient: BillingClient

    /**
     * Registers this object as the purchases listener. Pending purchases are enabled, so the
     * PENDING state can reach processPurchase.
     */
    init {
        MRGSLog.d("MRGSGoogleBilling init")

        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Both entry points only attempt a connection. connectToService ignores the call while
     * connected or connecting.
     */
    override fun startConnection() = connectToService()

    override fun onStart() = connectToService()

    /**
     * Opens the store's subscription management page with ACTION_VIEW, passing the activity's
     * package name as a query parameter.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val subscriptionsUrl = "https://play.google.com/store/account/subscriptions?package=${activity.packageName}"
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(subscriptionsUrl) })
    }

    /**
     * Does nothing when there is no current activity. The code is inserted into the redeem URL
     * exactly as given.
     */
    override fun redeemPromoCode(code: String) {
        MRGService.getInstance().currentActivity?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=$code"))
            it.startActivity(intent)
        }
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("autoRestoreTransactions is ${if (autoRestore) "enabled" else "disabled"}")
        this.autoRestore = autoRestore
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun getBillingName(): String = "google"

    /**
     * Reports only the current state and does not start a connection. The context argument is not
     * used.
     */
    override fun isBillingAvailable(context: Context?) : Boolean {
        MRGSLog.function()
        return checkBillingAvailable()
    }

    /**
     * When billing is ready, the callback runs at once on the caller's thread. Otherwise the check
     * is queued behind a connection attempt. Because queued actions run even after a failed setup,
     * the callback still fires, with false in that case.
     */
    override fun isBillingAvailable(context: Context?, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (checkBillingAvailable()) {
            callback?.onAvailable(checkBillingAvailable())
        } else {
            runWhenConnected {
                MRGSThreadUtil.runOnUiThread {
                    callback?.onAvailable(checkBillingAvailable())
                }
            }
        }
    }

    /**
     * Returns null for a null SKU or one that has not been loaded.
     */
    override fun getProductInfo(sku: String?): MRGSBillingProduct? = findProduct(sku).orElse(null)

    /**
     * Returns a copy, so later product loads do not change a list already handed out.
     */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun buyItem(sku: String?) {
        MRGSLog.function()
        buyItem(sku, "")
    }

    /**
     * A null SKU is reported to the delegate as a failed purchase with no product attached.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null)
            return
        }
        val request = MRGSBankPurchaseRequest(sku, developerPayload)
        startPurchase(request)
    }

    /**
     * A non-empty old subscription id turns the request into a subscription change. Both the new
     * SKU and the old one must already be loaded, or the request fails with
     * InvalidProductIdentifier.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null)
            return
        }

        val oldSkuId = request.oldSubscriptionId
        if (MRGSStringUtils.isNotEmpty(oldSkuId)) {
            val sku = request.productId
            val developerPayload = request.developerPayload.orElse("")
            val promoCode = request.promoCode

            MRGSLog.function()

            val productOpt = findProduct(sku)
            val oldSubscriptionProductOpt = findProduct(oldSkuId)

            if (productOpt.isPresent && oldSubscriptionProductOpt.isPresent) {
                val product = productOpt.get()
                val oldSubscriptionProduct = oldSubscriptionProductOpt.get()

                // The payload is stored on the shared product object, which is where
                // changeSubscription reads it.
                product.developerPayload = developerPayload

                changeSubscription(product, oldSubscriptionProduct, promoCode)
                return
            } else {
                reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null)
                return
            }
        }

        startPurchase(request)
    }

    /**
     * The checks run in order: the product is loaded, an activity exists, a user is known, and the
     * payload fits. The first failure is reported and ends the call. The request is recorded
     * first, so later cancel or error callbacks can name the SKU even if launching never happens.
     */
    private fun startPurchase(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()

        lastPurchaseRequest = Optional.of(request)

        val sku = request.productId
        val itemOpt = findProduct(sku)

        if (!itemOpt.isPresent) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: $sku"), BillingProduct(sku))

            return
        }

        val product = itemOpt.get()
        val activity = MRGService.getInstance().currentActivity

        if (activity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), product)
            return
        }

        val userIdOpt = MRGSUsers.getInstance().currentUserIdOptional

        if (!userIdOpt.isPresent) {
            reportPurchaseError(MRGSBillingError.unknownUser(), product)
            return
        }

        val developerPayload = request.developerPayload.orElse(null)

        // The limit counts bytes in Kotlin's default UTF-8 encoding, not characters. For example,
        // 128 Cyrillic letters take 256 bytes and are rejected, while 255 ASCII letters pass.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
                ),
                product
            )
            return
        }

        // The launch runs on the UI thread, either posted directly or replayed after the
        // connection is set up.
        runWhenConnected {
            BillingMetrics.logPurchasingEvent()
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(product.skuDetails)

            // The account id is the request's own value when one is given, otherwise the md5 of
            // the current user id. A profile id is sent only together with an account id.
            var userHash: String? = request.obfuscatedAccountId
            if (MRGSStringUtils.isEmpty(userHash)) {
                userHash = if (MRGSStringUtils.isNotEmpty(userIdOpt.get())) MRGS.md5(userIdOpt.get()) else null
            }

            if (MRGSStringUtils.isNotEmpty(userHash)) {
                MRGSLog.vp("setObfuscatedAccountId: $userHash")
                flowParams.setObfuscatedAccountId(userHash!!)
            }

            if (MRGSStringUtils.isNotEmpty(userHash) && MRGSStringUtils.isNotEmpty(request.obfuscatedProfileId)) {
                MRGSLog.vp("setObfuscatedProfileId: ${request.obfuscatedProfileId}")
                flowParams.setObfuscatedProfileId(request.obfuscatedProfileId)
            }

            val result = billingClient.launchBillingFlow(activity, flowParams.build())

            // The library's debug message is preferred in the error text, and the numeric response
            // code is used when that message is empty.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                val reportedMessage = result.debugMessage
                val errorMessage = if (MRGSStringUtils.isNotEmpty(reportedMessage)) {
                    "launchBillingFlow with debugMessage: $reportedMessage"
                } else {
                    "launchBillingFlow with responseCode: ${result.responseCode}"
                }

                reportPurchaseError(MRGSBillingError.GoogleBillingError(result.responseCode, errorMessage), product)
            } else {
                // The payload, user id and promo code are saved under the SKU only after a
                // successful launch, for processPurchase and the completion steps to read.
                payloadStorage.putPayload(sku, userIdOpt.get(), developerPayload, request.promoCode)
            }
        }
    }

    /**
     * A replacement needs the purchase token of the owned old subscription. This method therefore
     * first queries owned SUBS purchases in the background, then launches a flow that replaces the
     * old subscription with time proration applied immediately.
     */
    private fun changeSubscription(
        product: SkuDetailsProduct,
        oldSubscriptionProduct: SkuDetailsProduct,
        promoCode: String?
    ) {
        val activity = MRGService.getInstance().currentActivity

        if (activity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), product)
            return
        }

        // Records the new SKU and its payload as the last request, so cancel and error callbacks
        // name the new subscription.
        lastPurchaseRequest =
            Optional.of(MRGSBankPurchaseRequest(product.sku, product.developerPayload))

        val userIdOpt = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOpt.isPresent) {
            reportPurchaseError(MRGSBillingError.unknownUser(), product)
            return
        }

        val developerPayload = product.developerPayload
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"
                ),
                product
            )
            return
        }

        runWhenConnected {
            MRGSThreadUtil.invokeInBackground {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { purchaseResult, list ->
                    if (purchaseResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        reportPurchaseError(
                            MRGSBillingError.GoogleBillingError(
                                purchaseResult.responseCode,
                                "queryPurchases with error: $purchaseResult"
                            ),
                            oldSubscriptionProduct
                        )
                        return@queryPurchasesAsync
                    }

                    // Matches any SKU in a purchase's SKU list, unlike isSameSku, which looks only
                    // at the first.
                    val oldSubscriptionPurchaseOpt = MRGSCollections.find(list, oldSubscriptionProduct.sku) { purchase, sku -> purchase.skus.contains(sku) }

                    if (!oldSubscriptionPurchaseOpt.isPresent) {
                        reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription"), oldSubscriptionProduct)
                        return@queryPurchasesAsync
                    }

                    val oldSubscriptionPurchase = oldSubscriptionPurchaseOpt.get()

                    // Posts the launch back through runWhenConnected, which puts it on the UI
                    // thread after the background query.
                    runWhenConnected {
                        val subscriptionParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(oldSubscriptionPurchase.purchaseToken)
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                            .build()

                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(product.skuDetails)
                            .setSubscriptionUpdateParams(subscriptionParams)
                            .build()

                        val launchBillingFlowResult = billingClient.launchBillingFlow(activity, flowParams)

                        if (launchBillingFlowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            reportPurchaseError(MRGSBillingError.GoogleBillingError(launchBillingFlowResult.responseCode, "launchBillingFlow with error: $launchBillingFlowResult"), product)
                        }

                        // Saves the payload, user id and promo code under the new SKU for the
                        // completion steps.
                        payloadStorage.putPayload(product.sku, userIdOpt.get(), developerPayload, promoCode)
                    }
                }
            }
        }
    }

    /**
     * An empty request is reported to the delegate as a products error without connecting.
     * Otherwise the loader runs its query batches one after another once a connection exists.
     */
    override fun requestProductsInfo(request: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()

        if (request.isEmpty) {
            notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")))
            return
        }

        runWhenConnected {
            // The loader later casts its callback back to this adapter to reach both the billing
            // instance and the original request.
            val productsCallback: SkuDetailsLoader.ProductsCallback = ProductsCallbackAdapter(this, request)
            SkuDetailsLoader(request, billingClient, productsCallback).loadNextBatch()
        }
    }

    /**
     * Runs on the UI thread. With auto-restore enabled, every successful load also starts a
     * restore, after the delegate has seen the products.
     */
    private fun notifyProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(response)
            }
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    private fun notifyProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }

    /**
     * With no products loaded the restore completes at once, because restored purchases are
     * matched against the cache. A second call while a restore is running is ignored.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            notifyRestoreCompleted()
            return
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // The flag is set before the work is queued, so calls made while waiting for a connection
        // are ignored as well.
        restoring = true
        runWhenConnected {
            MRGSThreadUtil.invokeInBackground(this::queryRestoredPurchases)
        }
    }

    /**
     * The queue is cleared first, so counts from an earlier restore cannot leak in. Every restored
     * purchase is queued and then processed. For example, with three purchases, the third reported
     * result empties the queue and fires onTransactionsRestoreCompleted.
     */
    private fun queryRestoredPurchases() {
        pendingPurchases.clear()

        // Restores both one-time products and subscriptions in a single pass.
        val types = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)
        PurchaseRestorer(billingClient, types).restore { purchases ->
            if (purchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty")
                restoring = false
                notifyRestoreCompleted()
            } else {
                pendingPurchases.addAll(purchases)
                for (purchase in pendingPurchases) {
                    processPurchase(purchase)
                }
            }
        }
    }

    /**
     * The queue is copied and cleared before replay, so actions added during the replay wait for
     * the next setup. Actions are released whatever the response code, so waiting callers still
     * get an answer after a failed setup.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        connected = result.responseCode == BillingClient.BillingResponseCode.OK

        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + result.debugMessage)
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")
        }

        val actions = LinkedList(pendingActions)
        this.pendingActions.clear()

        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    /**
     * Only clears the flags. The next runWhenConnected or startConnection call opens a new
     * connection.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * The connecting flag stays set until a setup or disconnect callback clears it. A connect
     * request made in that window returns without doing anything.
     */
    private fun connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=$connected connecting=$connecting")

        if (connected || connecting) {
            return
        }
        connecting = true

        Log.d("MRGSGoogleBilling", "startConnection")

        // An exception from startConnection is turned into an ERROR setup result, so the queued
        // actions are still released and the connecting flag is reset.
        executor.execute {
            try {
                billingClient.startConnection(this)
            } catch (e: Exception) {
                Log.e("MRGSGoogleBilling", "connection failed: $e")

                // Если подключиться не удалось, сообщаем об этом
                // через onBillingSetupFinished с кодом ошибки
                val error = e.message ?: ""
                onBillingSetupFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage(
                        if (MRGSStringUtils.isEmpty(error)) "Couldn't make the billing connection" else error
                    )
                    .build())
            }
        }
    }

    /**
     * Requires both this class's connected flag and the client's own readiness.
     */
    private fun checkBillingAvailable(): Boolean {
        val isReady = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $isReady")

        return isReady
    }

    /**
     * A ready connection still posts the runnable to the UI thread, so it never runs synchronously
     * on the caller's thread. Otherwise it waits in the queue and a connection is started.
     */
    private fun runWhenConnected(runnable: Runnable) {
        if (checkBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingActions.add(runnable)
            connectToService()
        }
    }

    private fun postFailedPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(result) }
    }

    private fun postPendingPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyPendingPurchase(result) }
    }

    /**
     * Like the successful and failed notifications, this removes one restored purchase from the
     * queue while restoring, and completes the restore when the queue becomes empty.
     */
    private fun notifyPendingPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceivePendingPurchase(result)
        }

        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun notifySuccessfulPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(result)
        }

        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * The stored payload is removed before posting, while the result already holds its own copy of
     * it. Cancellations do not remove anything from the restore queue.
     */
    private fun postCancelledPurchase(result: BankPurchaseResult) {
        payloadStorage.removePayload(result.productId)
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    private fun notifyFailedPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }

        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun notifyRestoreCompleted() = MRGSThreadUtil.runOnUiThread {
        if (delegate.isPresent) {
            delegate.get().onTransactionsRestoreCompleted()
        }
    }

    /**
     * Re-queries owned one-time purchases to get the token of the first one whose first SKU
     * matches. It consumes that purchase and reports success only when the consume call returns
     * OK; every other outcome becomes a purchase error.
     */
    private fun consumePurchase(product: SkuDetailsProduct, validationResult: ValidationResult) {
        MRGSLog.function()

        MRGSThreadUtil.invokeInBackground {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, list ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    reportPurchaseError(MRGSBillingError.GoogleBillingError(result.responseCode, "queryPurchases with debugMessage: $result"), product)
                    return@queryPurchasesAsync
                }

                val purchaseOpt = MRGSCollections.find(list, product.sku, this::isSameSku)

                if (!purchaseOpt.isPresent) {
                    reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product)
                    return@queryPurchasesAsync
                }

                val purchase = purchaseOpt.get()
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                billingClient.consumeAsync(consumeParams) { consumeResult, _ ->
                    if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val purchaseInfo: Optional<MRGSBankPurchaseResult> = Optional.ofNullable(buildPurchaseResult(product, validationResult, purchase, lastPurchaseResult))
                        handleCompletedPurchase(purchaseInfo)
                    } else {
                        reportPurchaseError(MRGSBillingError.GoogleBillingError(consumeResult.responseCode, "consumeAsync with error: $consumeResult"), product)
                    }
                }
            }
        }
    }

    /**
     * An empty result is ignored. Otherwise the stored payload for the SKU is removed and success
     * is posted to the UI thread.
     */
    private fun handleCompletedPurchase(purchaseResultOpt: Optional<MRGSBankPurchaseResult>) {
        if (!purchaseResultOpt.isPresent) {
            return
        }

        val purchaseResult = purchaseResultOpt.get()
        payloadStorage.removePayload(purchaseResult.productId)

        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(purchaseResult) }
    }

    /**
     * Compares only the first SKU of a purchase, so a purchase listing several SKUs matches only
     * on its first one.
     */
    private fun isSameSku(purchase: Purchase, sku: String): Boolean = purchase.skus[0] == sku

    /**
     * Queries SUBS purchases for subscription products and INAPP purchases for everything else,
     * then finds the purchase by its first SKU. An already acknowledged purchase skips the
     * acknowledge call, but in both cases the validation is cached under the order id, or an empty
     * id when there is none, together with the current user.
     */
    private fun acknowledgePurchase(product: SkuDetailsProduct, validationResult: ValidationResult) {
        MRGSLog.function()

        MRGSThreadUtil.invokeInBackground {
            val skuType = if (product.type != BillingClient.SkuType.SUBS) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS

            billingClient.queryPurchasesAsync(skuType) { result, list ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    reportPurchaseError(MRGSBillingError.GoogleBillingError(result.responseCode, "queryPurchases with error: $result"), product)
                    return@queryPurchasesAsync
                }

                val requiredPurchaseOpt: Optional<Purchase> = MRGSCollections.find(list, product.sku) { purchase, sku -> purchase.skus[0] == sku }

                if (!requiredPurchaseOpt.isPresent) {
                    reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product)
                    return@queryPurchasesAsync
                }

                val purchase = requiredPurchaseOpt.get()
                val transactionId = if (MRGSStringUtils.isNotEmpty(purchase.orderId)) purchase.orderId else ""
                val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                val validationData = validationResult.getOriginalJson()

                val cachedValidation = CachedValidation(transactionId, userId, validationData)

                if (purchase.isAcknowledged) {
                    transactionStore.saveTransaction(cachedValidation)
                    val purchaseInfo: Optional<MRGSBankPurchaseResult> = Optional.ofNullable(buildPurchaseResult(product, validationResult, purchase, lastPurchaseResult))
                    handleCompletedPurchase(purchaseInfo)

                    return@queryPurchasesAsync
                }

                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

                billingClient.acknowledgePurchase(params) { result1 ->
                    if (result1.responseCode == BillingClient.BillingResponseCode.OK) {
                        transactionStore.saveTransaction(cachedValidation)
                        val purchaseInfo: Optional<MRGSBankPurchaseResult> = Optional.ofNullable(buildPurchaseResult(product, validationResult, purchase, lastPurchaseResult))
                        handleCompletedPurchase(purchaseInfo)
                    } else {
                        reportPurchaseError(MRGSBillingError.GoogleBillingError(result1.responseCode, "onAcknowledgePurchaseResponse with error: $result1"), product)
                    }
                }
            }
        }
    }

    /**
     * Reuses the last result's payload and transaction object only when that transaction's id
     * equals this purchase's order id. For example, a last result for order A is reused for order
     * A, but a restored purchase with order B gets its payload from storage and a fresh
     * transaction. The server's validation data is then merged into the transaction.
     */
    private fun buildPurchaseResult(
        product: MRGSBillingProduct,
        validationResult: ValidationResult,
        purchase: Purchase,
        lastResult: Optional<MRGSBankPurchaseResult>
    ): BankPurchaseResult {
        val sku = product.sku
        val transaction: MRGSBankTransaction? = if (lastResult.isPresent) lastResult.get().transaction else null

        val developerPayload: String
        val bankTransaction: BankTransaction
        // Используем последнюю транзакцию, если она относится к этой же покупке
        if (transaction is BankTransaction && transaction.transactionId == purchase.orderId) {
            developerPayload = lastResult.get().developerPayload
            bankTransaction = transaction
        } else {
            developerPayload = payloadStorage.getDeveloperPayload(purchase.skus[0])
            bankTransaction = BankTransaction.fromPurchase(purchase)
        }

        BillingUtils.mergeTransactionData(bankTransaction, validationResult)
        return BankPurchaseResult(sku, product, bankTransaction, developerPayload)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        MRGSLog.function()

        // A result of OK with a null list falls through to the error branch below.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchases(purchases)
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()

            val purchasesOpt = Optional.ofNullable(purchases)
            MRGSLog.function()

            // Each cancelled purchase is reported, with a bare product holding only the SKU when
            // no details are loaded.
            if (purchasesOpt.isPresent) {
                for (purchase in purchasesOpt.get()) {
                    val sku = purchase.skus[0]
                    val transaction = BankTransaction.fromPurchase(purchase)

                    val productOpt = findProduct(sku)
                    val product: MRGSBillingProduct = if (productOpt.isPresent) {
                        productOpt.get()
                    } else {
                        BillingProduct(sku)
                    }

                    val payload = payloadStorage.getDeveloperPayload(sku)
                    val purchaseResult = BankPurchaseResult(product.sku, product, transaction, payload)
                    postCancelledPurchase(purchaseResult)
                }
            } else {
                // With no purchase list, the last request supplies the SKU and payload. Without a
                // last request, the SKU is empty and the product is null.
                var product: MRGSBillingProduct? = null
                if (lastPurchaseRequest.isPresent) {
                    product = BillingProduct(lastPurchaseRequest.get().productId)
                }

                val sku = if (product != null) product.sku else ""
                val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
                val developerPayload = if (lastPurchaseRequest.isPresent) lastPurchaseRequest.get().developerPayload else Optional.of("")

                // Guards against a null Optional from the request, so the payload falls back to an
                // empty string.
                val devPay = if (developerPayload != null && developerPayload.isPresent) developerPayload else Optional.of("")
                val payload = devPay.get()
                val purchaseResult = BankPurchaseResult(sku, product, error, payload)

                postCancelledPurchase(purchaseResult)
            }
        } else {
            BillingMetrics.logFailedEvent()
            val reportedMessage = result.debugMessage
            val errorMessage = if (MRGSStringUtils.isNotEmpty(reportedMessage)) {
                "onPurchasesUpdated with debugMessage: $reportedMessage"
            } else {
                "onPurchasesUpdated with responseCode: ${result.responseCode}"
            }

            val purchasesOpt = Optional.ofNullable(purchases)
            val responseCode = result.responseCode

            MRGSLog.function()
            MRGSLog.error("proceedPurchasesError: $errorMessage")

            // One failure is reported per purchase in the list, each naming its first SKU.
            if (purchasesOpt.isPresent) {
                for (purchase in purchasesOpt.get()) {
                    val error = MRGSBillingError.GoogleBillingError(responseCode, errorMessage)
                    val productOpt = findProduct(purchase.skus[0])

                    val product: MRGSBillingProduct = if (productOpt.isPresent) {
                        productOpt.get()
                    } else {
                        BillingProduct(purchase.skus[0])
                    }

                    reportPurchaseError(error, product)
                }
            } else {
                // An empty SKU is never in the product map, so the error is then reported with no
                // product.
                val lastSku = if (lastPurchaseRequest.isPresent) lastPurchaseRequest.get().productId else ""
                val productOpt = findProduct(lastSku)

                val product: MRGSBillingProduct? = if (productOpt.isPresent) {
                    productOpt.get()
                } else {
                    null
                }

                reportPurchaseError(MRGSBillingError.GoogleBillingError(responseCode, errorMessage), product)
            }
        }
    }

    /**
     * The SKU comes from the validation result. When that is empty, it is recovered from the
     * purchase info stored in the request's sending parameters. Products of type cons are consumed
     * and all others are acknowledged. An unknown SKU clears every in-flight receipt mark and
     * reports an error.
     */
    override fun requestSuccess(validationResult: ValidationResult, payload: MRGSMap) {
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + validationResult.getOriginalJson())
        val pendingParams = payload["SENDING_PARAMS"] as MRGSMap?
        var pandingItemSku = validationResult.getSqOrProductId()

        if (MRGSStringUtils.isEmpty(pandingItemSku) && pendingParams != null) {
            val purchaseInfo = pendingParams["GOOGLE_ITEM"] as String?

            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                pandingItemSku = BillingProduct.createWithPurchaseInfo(purchaseInfo).sku
            }
        }

        val paddingItem = findProduct(pandingItemSku).orElse(null)

        if (paddingItem != null) {
            pendingReceiptSkus.remove(pandingItemSku)

            MRGSLog.function()

            if (paddingItem.type == "cons") {
                consumePurchase(paddingItem, validationResult)
            } else {
                acknowledgePurchase(paddingItem, validationResult)
            }
        } else {
            pendingReceiptSkus.clear()
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Unknown sku: $pandingItemSku"), BillingProduct(pandingItemSku))
        }
    }

    /**
     * A null SKU falls back to the last request's SKU. A known product clears only its own
     * in-flight mark, while an unknown one clears all marks. Error code 5 also removes the stored
     * payload; other codes leave it in place.
     */
    override fun requestFail(errorTitle: Int, error: String?, sku: String?, payload: MRGSMap?) {
        var productSku = sku

        if (productSku == null) {
            if (lastPurchaseRequest.isPresent) {
                productSku = lastPurchaseRequest.get().productId
            }
        }

        val productOpt = findProduct(productSku)

        val product: MRGSBillingProduct? = if (productOpt.isPresent) {
            productOpt.get()
        } else {
            null
        }

        if (product != null) {
            pendingReceiptSkus.remove(productSku)

            if (errorTitle == 5) {
                payloadStorage.removePayload(product.sku)
            }
        } else {
            pendingReceiptSkus.clear()
        }

        reportPurchaseError(MRGSBillingError.MRGSBillingError(errorTitle, error), product)
    }

    /**
     * Purchased items go to server checking, or are finished from the validation cache. Pending
     * items are reported without being checked. An unspecified state is reported as a failure.
     */
    private fun processPurchase(purchase: Purchase) {
        MRGSLog.function()

        when (purchase.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                reportPurchaseError(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"),
                    findProduct(purchase.skus[0]).orElse(null))
            }
            Purchase.PurchaseState.PURCHASED -> {
                MRGSLog.function()
                val sku = purchase.skus[0]
                val productOptional = findProduct(sku)

                // Если товар существует, то просим посредник проверить корректность
                // отослав чек на сервер
                if (productOptional.isPresent) {
                    val product = productOptional.get()

                    val originalSkuJson = product.originalJson
                    val purchaseData = purchase.originalJson
                    val dataSignature = purchase.signature

                    val developerPayload = payloadStorage.getDeveloperPayload(sku)

                    MRGSLog.vp("purchaseData = $purchaseData")
                    MRGSLog.vp("dataSignature = $dataSignature")
                    MRGSLog.vp("purchaseInfo = $originalSkuJson")
                    MRGSLog.vp("payload = $developerPayload")

                    // Passes the product JSON, purchase JSON and signature to the tracking
                    // dispatcher before any checking happens.
                    MRGSMobTrackingDispatcher.dispatchPurchase(originalSkuJson, purchaseData, dataSignature)

                    val transaction = BankTransaction.fromPurchase(purchase)

                    // These fields are written onto the shared product object from the map, so
                    // getProductInfo shows the latest transaction for this SKU.
                    product.transactionId = transaction.transactionId
                    product.rawPurchaseInfo = transaction.rawPurchaseResult
                    product.purchaseToken = purchase.purchaseToken

                    val productPurchaseResult = Optional.of(BankPurchaseResult(product.sku, product, transaction, developerPayload) as MRGSBankPurchaseResult)
                    val transactionId = transaction.transactionId
                    val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")

                    // A hit means this transaction was already validated for this user. The stored
                    // validation is merged, success is reported, and no receipt is sent.
                    val cachedTransaction = transactionStore.findTransaction(transactionId, userId)
                    if (cachedTransaction != null) {
                        // Покупка уже проверялась - берём сохранённый результат проверки
                        val validationJson = cachedTransaction.getValidationResult()
                        BillingUtils.mergeTransactionData(transaction, ValidationResult(validationJson, true))
                        handleCompletedPurchase(productPurchaseResult)
                    } else {
                        lastPurchaseResult = productPurchaseResult

                        // Skips sending when a receipt for this SKU is still awaiting an answer.
                        // The mark is cleared by requestSuccess or requestFail.
                        if (!pendingReceiptSkus.contains(purchase.skus[0])) {
                            // The receipt body is a JSON object holding the signature and the
                            // original purchase data.
                            val somebodyDataJson = MRGSJson.stringWithMap(MRGSMap().addObject("signature", purchase.signature).addObject("data", purchase.originalJson))

                            val packageName = product.originalJson
                            val somebodyData = purchase.originalJson
                            val signature = purchase.signature

                            val receipt = MRGSRequest.BankCheckReceipt(false)
                            receipt.setGooglePurchaseInfo(packageName, somebodyData, signature)

                            // Micros are converted to units. For example, 4990000 micros times
                            // 0.000001 gives 4.99 in the product's currency code. When there are
                            // no micros or no currency code, the formatted price string is sent
                            // instead.
                            if (product.skuDetails.priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(product.skuDetails.priceCurrencyCode)) {
                                receipt.setPrice(product.skuDetails.priceAmountMicros * 0.000001, product.skuDetails.priceCurrencyCode)
                            } else {
                                receipt.setPrice(product.price)
                            }

                            val promoCode = payloadStorage.getPromoCode(product.sku)

                            receipt.setProductDescription(product.description)
                                .setProductTitle(product.title)
                                .setProductSku(product.sku)
                                .setTransactionReceipt(somebodyDataJson)
                                .setTransactionId(product.transactionId)
                                .setDeveloperPayload(developerPayload)
                                .setQuantity(purchase.quantity)
                                .setPromoCode(promoCode)
                                .setBilling("google")

                            // For cons products, the user id saved at launch is preferred over the
                            // current user. This matters when the user changed between launch and
                            // completion.
                            if (product.type == "cons") {
                                receipt.setUserId(
                                    payloadStorage.getUserIdOrDefault(
                                        purchase.skus[0],
                                        MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                                    )
                                )
                            } else {
                                receipt.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                            }

                            // A purchase without an order id is sent with the promo flag set.
                            if (MRGSStringUtils.isEmpty(purchase.orderId)) {
                                receipt.setPromoFlag(true)
                            }

                            // An offer price is added only when the introductory price, period and
                            // micros are all non-empty. The micros are converted the same way as
                            // the main price.
                            if (!MRGSStringUtils.isEmpty(product.introductoryPrice)
                                && !MRGSStringUtils.isEmpty(product.introductoryPeriod)
                                && !MRGSStringUtils.isEmpty(product.introductoryPriceMicros)
                            ) {
                                if (product.skuDetails.introductoryPriceAmountMicros > 0
                                    && !MRGSStringUtils.isEmpty(product.skuDetails.priceCurrencyCode)
                                ) {
                                    receipt.addOfferPrice(
                                        product.skuDetails.introductoryPriceAmountMicros * 0.000001,
                                        product.skuDetails.priceCurrencyCode
                                    )
                                } else {
                                    receipt.addOfferPrice(product.skuDetails.introductoryPrice)
                                }
                            }

                            receipt.setProductType(product.type)

                            MRGSLog.d("billing params2Send = ${receipt.build()}")

                            // The SKU is marked before the receipt is queued, so a second update
                            // for the same SKU cannot queue a duplicate.
                            pendingReceiptSkus.add(purchase.skus[0])
                            MRGSTransferManager.addToSendingBuffer(receipt)
                        }
                    }
                } else { // Если данные о товаре не были получены заранее
                    reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(3, "purchaseComplete failed, cause: Couldn't find product in cache."),
                        findProduct(purchase.skus[0]).orElse(null)
                    )
                }
            }
            // Pending purchases are reported with their stored payload and are not sent for
            // checking, so no consume or acknowledge happens here.
            Purchase.PurchaseState.PENDING -> {
                val transaction = BankTransaction.fromPurchase(purchase)
                val productOpt = findProduct(purchase.skus[0])
                val product: MRGSBillingProduct = if (productOpt.isPresent) {
                    productOpt.get()
                } else {
                    BillingProduct(purchase.skus[0])
                }
                val payload = payloadStorage.getDeveloperPayload(purchase.skus[0])
                val purchaseResult = BankPurchaseResult(purchase.skus[0], product, transaction, payload)
                postPendingPurchase(purchaseResult)
            }
        }
    }

    /**
     * The list is copied on the caller's thread and then processed in order on a background
     * thread.
     */
    private fun processPurchases(purchases: MutableList<Purchase>) {
        MRGSLog.function()

        val purchasesCopy = LinkedList(purchases)

        MRGSThreadUtil.invokeInBackground {
            for (purchase in purchasesCopy) {
                processPurchase(purchase)
            }
        }
    }

    /**
     * Logs the error and sends its text through the pay log. It then builds a failed result whose
     * transaction comes from the product and whose payload is the one stored for its SKU, or empty
     * when there is no product.
     */
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)

        val sku = if (product != null) product.sku else ""
        val transaction = BankTransactionMapper.toBankTransaction(product)
        val developerPayload: String =
            if (product != null) payloadStorage.getDeveloperPayload(product.sku) else ""

        val result = BankPurchaseResult(sku, product, transaction, error, developerPayload)
        postFailedPurchase(result)
    }

    // Связывает загрузчик товаров с запросом и этим биллингом
    private class ProductsCallbackAdapter(
        val owner: GoogleBilling,
        val request: MRGSBankProductsRequest
    ) : SkuDetailsLoader.ProductsCallback

    /**
     * Splits a products request into at most two queries, one INAPP and one SUBS, and runs them
     * one after another: each response starts the next query. After the last one, all loaded
     * products go into the owner's map and a response listing both the loaded and the unmatched
     * SKUs is sent.
     */
    private class SkuDetailsLoader(
        request: MRGSBankProductsRequest,
        private val billingClient: BillingClient,
        private val callback: ProductsCallback
    ) : SkuDetailsResponseListener {

        /**
         * Requested SKU to the type string given in the request. That string is copied onto each
         * loaded product.
         */
        private val skuTypes: MutableMap<String, String>
        /**
         * Query batches still to run, each a type paired with its SKU list.
         */
        private val pendingQueries: LinkedList<MRGSPair<String, List<String>>>
        private val loadedProducts: MutableList<SkuDetailsProduct>

        /**
         * Declares nothing, and the loader casts its callback to ProductsCallbackAdapter, so only
         * that adapter works as a callback.
         */
        interface ProductsCallback

        /**
         * Products are added to the owner only once every batch has succeeded.
         */
        fun loadNextBatch() {
            val queryParams = pendingQueries.poll()
            if (queryParams != null) {
                val paramsBuilder = SkuDetailsParams.newBuilder()
                    .setSkusList(queryParams.second)
                    .setType(queryParams.first)

                billingClient.querySkuDetailsAsync(paramsBuilder.build(), this)
            } else {
                // Если больше товаров для загрузки нет - обработать список
                // и дернуть коллбек
                val adaptedCallback = callback as ProductsCallbackAdapter

                for (skuDetails in loadedProducts) {
                    adaptedCallback.owner.addProduct(skuDetails)
                }

                val invalidProductsList = LinkedList<String?>()
                val validProducts: MutableSet<String?> = HashSet()

                for (product in loadedProducts) {
                    validProducts.add(product.sku)
                }

                // Requested SKUs that the store did not return are listed as invalid. For example,
                // a request for a, b and c that returns a and c yields the list [b].
                for (pair in adaptedCallback.request.items) {
                    if (!validProducts.contains(pair.first)) {
                        invalidProductsList.add(pair.first)
                    }
                }

                val response = BankProductsResponse.newInstance(loadedProducts, invalidProductsList)
                adaptedCallback.owner.notifyProductsResponse(response)
            }
        }

        /**
         * On any non-OK response, loading stops and an error is sent. Products from an earlier
         * successful batch are then not added to the owner.
         */
        override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Обработать список полученных продуктов
                for (skuDetails in skuDetailsList!!) {
                    val product = SkuDetailsProduct.fromSkuDetails(skuDetails)
                    // The type comes from the request, not from the store. An item requested with
                    // type cons is queried as INAPP but keeps cons, which later decides between
                    // consume and acknowledge.
                    product.type = skuTypes[skuDetails.sku]
                    loadedProducts.add(product)
                }
                loadNextBatch()
            } else {
                val errorMsg = "Error loading skuDetails. Response code: ${result.responseCode}"
                MRGSLog.error(errorMsg)

                // возникли ошибки при загрузке товаров - уведомить об этом коллбек
                // и больше не загружать товары
                val adaptedCallback = callback as ProductsCallbackAdapter
                val error: MRGSError = MRGSBillingError.GoogleBillingError(1, errorMsg)
                val response = BankProductsResponse.newInstance(error)
                adaptedCallback.owner.notifyProductsError(response)
            }
        }

        /**
         * An item whose type equals SUBS goes to the subscription query, and any other type goes
         * to the INAPP query. A SKU listed twice keeps the last type in the map but appears twice
         * in the query lists.
         */
        init {
            skuTypes = TreeMap()

            val inappSkus: MutableList<String> = ArrayList()
            val subsSkus: MutableList<String> = ArrayList()
            for (product in request.items) {
                skuTypes[product.first] = product.second

                if (BillingClient.SkuType.SUBS == product.second) {
                    subsSkus.add(product.first)
                } else {
                    inappSkus.add(product.first)
                }
            }

            pendingQueries = LinkedList<MRGSPair<String, List<String>>>()
            loadedProducts = ArrayList<SkuDetailsProduct>(request.items.size)

            // Создать два запроса - один для inapp, другой для subs
            if (inappSkus.size > 0) {
                pendingQueries.add(MRGSPair(BillingClient.SkuType.INAPP, inappSkus))
            }
            if (subsSkus.size > 0) {
                pendingQueries.add(MRGSPair(BillingClient.SkuType.SUBS, subsSkus))
            }
        }
    }

    /**
     * Returns empty for a null or unloaded SKU.
     */
    private fun findProduct(sku: String?): Optional<SkuDetailsProduct> {
        MRGSLog.function()

        var skuDetails: SkuDetailsProduct? = null
        if (sku != null && products.containsKey(sku)) {
            skuDetails = products[sku]

            MRGSLog.d("getProductInfoInternal item is: $skuDetails")
        } else {
            MRGSLog.d("getProductInfoInternal item is: null")
        }
        return Optional.ofNullable(skuDetails)
    }

    /**
     * Keyed by SKU, so reloading a product replaces the earlier details object, including any
     * transaction fields processPurchase wrote on it.
     */
    private fun addProduct(item: SkuDetailsProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: ${item.sku}; item: $item")

        products[item.sku] = item
        MRGSLog.d("size: ${products.size}")
    }

}
