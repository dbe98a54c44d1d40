/*
 * Connects the ONE store purchase client to the MRGS billing interface. It loads product details
 * into a cache, starts purchases, and sends each completed purchase to the MRGS server as a
 * receipt. When requestSuccess gets the ValidationResult, the purchase is looked up again,
 * consumed or acknowledged, and reported to the delegate. Calls made before the connection is
 * ready wait in pendingTasks and run after onSetupFinished. A restore queries all purchases and
 * runs them through the same processPurchase path, counting success, failure and skip
 * notifications against purchaseQueue to decide when to report completion. Delegate callbacks are
 * posted to the UI thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.ProductDetailBillingProduct
import games.my.mrgs.billing.internal.queryAllPurchases
import games.my.mrgs.billing.internal.RequestCallback
import games.my.mrgs.billing.internal.TransactionCache
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.CachedValidation
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * The class registers itself as the purchase listener in init and passes itself to
 * startConnection. Purchase updates therefore come to onPurchasesUpdated, and connection results
 * come to onSetupFinished and onServiceDisconnected.
 */
class OneStoreBilling : MRGSBilling(), BillingApi, PurchasesUpdatedListener, BillingLifecycle,
    RequestCallback, PurchaseClientStateListener {

    /**
     * Set only from the setup result's isSuccess and cleared by onServiceDisconnected.
     * isBillingReady also requires billingClient.isReady, so both must hold before any request
     * goes straight to the store.
     */
    @Volatile
    private var connected = false

    /**
     * Set by connectToService before the executor starts the connection, and cleared by
     * onSetupFinished or onServiceDisconnected. While it is set, further connectToService calls do
     * nothing, so only one startConnection is in flight.
     */
    @Volatile
    private var connecting = false

    /**
     * True from setup code 11 until onUpdateFinished. While it is set, connectToService starts
     * nothing, so the reconnect waits for the update flow's result.
     */
    @Volatile
    private var updatingService = false

    /**
     * Guards restoreTransaction against overlapping runs. It is cleared when the query fails, when
     * it returns nothing, or when purchaseQueue drains in notifySuccessfulPurchase,
     * notifyFailedPurchase or for a purchase that processPurchase skips.
     */
    @Volatile
    private var restoringTransactions = false

    /**
     * Read only by notifyProductsResponse. When true, each successful products response is
     * followed by restoreTransaction, after the delegate has seen the products.
     */
    private var autoRestoreEnabled = false

    /**
     * One worker thread that only calls startConnection, keeping that call off the caller's
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Runnables waiting for a connection. runTasksFromQueue posts them to the UI thread after
     * every setup result, whatever its response code.
     */
    private val pendingTasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Holds the purchases of the current restore. Each success or failure notification, and each
     * skipped purchase, polls one entry, and the restore completes when the queue is empty.
     */
    private val purchaseQueue = ConcurrentLinkedQueue<PurchaseData>()
    /**
     * Maps each sku to its loaded product. It is filled by ProductsRequestCallback.onSuccess and
     * read through findProduct. Nothing in this class removes entries, so a later load of the same
     * sku replaces the old entry.
     */
    private val products = ConcurrentHashMap<String, ProductDetailBillingProduct>()
    /**
     * Developer payloads by sku, written by buyItem. processPurchase reads them for the receipt,
     * and handlePurchaseError reads them for failure results.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Validated transactions, looked up by order id and customer id in processPurchase so a known
     * purchase is reported without a new server check. Only acknowledgePurchase saves into it, so
     * consumed purchases are never recorded.
     */
    private val purchaseRecords = TransactionCache()
    /**
     * Skus whose receipt has been sent and whose server answer has not been handled yet.
     * processPurchase adds a sku; requestSuccess and requestFail remove it or clear the set.
     */
    private val pendingSkus = ConcurrentHashMap.newKeySet<String>()

    /**
     * Built once in init with this class as listener. Every store call in the class goes through
     * this client.
     */
    private val billingClient: PurchaseClient
    /**
     * Used only by launchSignInFlow, after setup reports code 10.
     */
    private val signInClient: GaaSignInClient
    /**
     * Empty until setDelegate. Every notify method checks isPresent, so events that arrive without
     * a delegate are dropped.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * The last request given to buyItem. It is set before that request is validated, so it stays
     * even when the request fails. Cancellation, requestFail without a sku and errors without a
     * purchase list fall back to its productId.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Empty until getStoreInfoAsync succeeds; each receipt sends it as marketCode.
     */
    private var storeCode = ""

    /**
     * Both clients are built here, but no connection starts until onStart, startConnection or a
     * request calls connectToService.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context: Context = MRGService.getAppContext()
        billingClient = PurchaseClient.newBuilder(context)
            .setListener(this)
            .build()
        signInClient = GaaSignInClient.getClient(context)
    }

    /**
     * Answers from isBillingReady without trying to connect, so it returns false until a setup
     * result succeeds. The context argument is not used.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        return isBillingReady()
    }

    /**
     * Same answer as the overload above, given synchronously. A null callback is ignored.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingReady())
    }

    override fun getBillingName(): String {
        return BILLING_NAME
    }

    /**
     * Forwards with an empty payload, which passes the 255-byte check and is stored under the sku
     * like any other payload.
     */
    override fun buyItem(sku: String?) {
        buyItem(sku, "")
    }

    /**
     * A null sku is reported as a failed purchase with no product and an empty product identifier.
     * Any other sku is wrapped in a request and goes through the checks of buyItem(request).
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        if (sku == null) {
            val responseText = "Sku can not be null"
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, responseText)
            handlePurchaseError(error, null)
        } else {
            val request = MRGSBankPurchaseRequest(sku, developerPayload)
            buyItem(request)
        }
    }

    /**
     * Checks run in order: a non-null request, a cached product, a current user, a current
     * activity, and the payload size. The first failure posts a failed purchase and stops before
     * the store is called. The result of a launched flow comes back through onPurchasesUpdated,
     * not from this method.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val description = "MRGSBankPurchaseRequest can not be null"
            val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, description)
            handlePurchaseError(error, null)
        } else {
            currentPurchaseRequest = Optional.of(request)
            val productId = request.productId
            // The product must already be cached by requestProductsInfo; a sku that was never
            // loaded fails here as Invalid SKU.
            val item = findProduct(productId).orElse(null)
            //validate sku
            if (item == null) {
                val errorText = "Invalid SKU: $productId"
                val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorText)
                handlePurchaseError(error, BillingProduct(productId))
                return
            }
            val usersInstance = MRGSUsers.getInstance()
            val currentUserIdOptional = usersInstance.currentUserIdOptional

            //validate user and activity
            if (!currentUserIdOptional.isPresent) {
                val error: MRGSError = MRGSBillingError.unknownUser()
                handlePurchaseError(error, item)
                return
            }
            val service = MRGService.getInstance()
            val activity = service.currentActivity
            if (activity == null) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "[MRGS] BuyItem: activity is null"
                )
                handlePurchaseError(error, item)
                return
            }

            //validate developerPayload
            val developerPayload = request.developerPayload.orElse(null)
            // The limit counts UTF-8 bytes, not characters. For example, 255 ASCII characters
            // pass, while 100 characters of three bytes each make 300 bytes and are rejected.
            if (developerPayload != null) {
                val utf8Bytes = developerPayload.toByteArray(Charsets.UTF_8)
                if (utf8Bytes.size > 255) {
                    val errorText = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
                    val error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, errorText)
                    handlePurchaseError(error, item)
                    return
                }
            }
            // The payload is stored under the sku before the flow starts. Later purchase and error
            // results for that sku can then read it even though the store callback carries no
            // request.
            payloadStorage.putPayload(item.sku, developerPayload)
            // The store receives the current user id as the game user id and the quantity from the
            // request.
            val params = PurchaseFlowParams.newBuilder()
                .setProductId(item.sku)
                .setProductType(item.getStoreProductType())
                .setQuantity(request.quantity)
                .setDeveloperPayload(developerPayload)
                .setGameUserId(currentUserIdOptional.get())
                .build()
            MRGSLog.d("OneStoreBilling launch purchase flow.")
            billingClient.launchPurchaseFlow(activity, params)
        }
    }

    /**
     * An empty request is reported as a products error at once. Otherwise the query runs on the UI
     * thread when ready, or is queued while a connection starts. Its result reaches the delegate
     * through ProductsRequestCallback.
     */
    override fun requestProductsInfo(request: MRGSBankProductsRequest) {
        MRGSLog.function()
        val diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
        diagnosticInfo.loadProducts()
        if (request.isEmpty()) {
            val response = BankProductsResponse.newInstance(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "productsRequest with empty products"
                )
            )
            postProductsError(response)
            return
        }
        val runnable = Runnable {
            queryProductDetails(request)
        }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingTasks.add(runnable)
            connectToService()
        }
    }

    /**
     * Takes the sku from the validation result. An uncached sku fails with code 3 and clears every
     * pending sku. Otherwise only that sku's pending mark is removed, and the purchase moves on to
     * be consumed or acknowledged.
     */
    override fun requestSuccess(validationResult: ValidationResult, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: " + validationResult.getOriginalJson())
        val sku = validationResult.getSqOrProductId()
        val item = findProduct(sku).orElse(null)
        if (item == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku")
            pendingSkus.clear()
            handlePurchaseError(error, BillingProduct(sku))
            return
        }
        pendingSkus.remove(sku)
        buildAndNotify(item, validationResult)
    }

    /**
     * When the product is known, only its pending mark is removed; otherwise the whole set is
     * cleared so that no sku stays blocked. The failure keeps the server's error code and message.
     */
    override fun requestFail(errorCode: Int, message: String?, sku: String?, params: MRGSMap?) {
        var sku: String? = sku
        // A failure without a sku falls back to the product of the last buyItem request, if any.
        if (sku == null && currentPurchaseRequest.isPresent) {
            sku = currentPurchaseRequest.get().productId
        }
        val item: Optional<ProductDetailBillingProduct> = findProduct(sku ?: "")
        if (item.isPresent) {
            pendingSkus.remove(item.get().sku)
        } else {
            pendingSkus.clear()
        }
        val product = if (item.isPresent) item.get() else null
        val error = MRGSBillingError.MRGSBillingError(errorCode, message)
        handlePurchaseError(error, product)
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    /**
     * Completes at once when billing is not ready or no products are cached, and returns without
     * any callback while a restore is running. Otherwise it sets the flag and starts the query.
     * For example, three returned purchases fill purchaseQueue with three entries; each
     * notification polls one, and the third poll empties it and posts completion.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        val diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
        diagnosticInfo.restoreTransactions()
        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            postRestoreCompleted()
            return
        }
        // Restore needs loaded products, because processPurchase reports purchases of uncached
        // skus as errors; without them it completes at once.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            postRestoreCompleted()
            return
        }
        if (restoringTransactions) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        restoringTransactions = true
        val runnable = Runnable {
            runRestoreInBackground()
        }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingTasks.add(runnable)
            connectToService()
        }
    }

    /**
     * Answers only from the cache, so the result is null for a sku that has not been loaded.
     */
    override fun getProductInfo(productId: String?): MRGSBillingProduct? {
        return findProduct(productId).orElse(null)
    }

    /**
     * Takes effect from the next products response; it does not start a restore itself.
     */
    override fun autoRestoreTransactions(isEnabled: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is " + if (isEnabled) "enabled" else "disabled")
        autoRestoreEnabled = isEnabled
    }

    /**
     * Only writes log lines; no delegate callback follows.
     */
    override fun redeemPromoCode(code: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    /**
     * The store opens its subscription screen from the given activity; nothing is reported back to
     * the delegate.
     */
    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        billingClient.launchManageSubscription(activity, null)
    }

    /**
     * Returns a copy of the cached products, so later loads do not change the returned list.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    /**
     * connectToService ignores this call while connected, connecting or updating the service.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * Same guarded connection start as onStart.
     */
    override fun startConnection() {
        connectToService()
    }

    /**
     * There are three outcomes. A success passes the purchase list to processPurchases. Code 1
     * becomes a cancellation for the last requested sku. Any other code becomes one failure per
     * returned purchase, or a single failure for the last requested sku when no list comes back.
     */
    override fun onPurchasesUpdated(result: IapResult, purchaseDataList: List<PurchaseData>?) {
        if (result.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            if (purchaseDataList != null) {
                processPurchases(purchaseDataList)
            }
        } else if (result.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent()
            MRGSLog.function()
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
            // The empty identifier and empty product remain when no buyItem request was made
            // before the cancellation.
            val purchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)
            if (currentPurchaseRequest.isPresent) {
                val sku = currentPurchaseRequest.get().productId
                purchaseResult.productIdentifier = sku
                val item = findProduct(sku).orElse(null)
                purchaseResult.purchaseItem = if (item != null) item else BillingProduct(sku)
                purchaseResult.developerPayload = currentPurchaseRequest.get().developerPayload.orElse(null)
            } else {
                MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
            }
            postCancelledPurchase(purchaseResult)
        } else {
            BillingMetrics.logFailedEvent()
            var responseText = result.message
            // Code 10 replaces the store's message with a sign-in prompt before the failure is
            // reported.
            if (result.getResponseCode() == 10) {
                responseText = "User is not logged in to the ONEstore. Please login to store!"
            }
            // A null list becomes an empty Optional, which makes proceedPurchasesError fall back
            // to currentPurchaseRequest.
            val purchaseDataOptional = Optional.ofNullable(purchaseDataList)
            val responseCode: Int = result.getResponseCode()
            proceedPurchasesError(responseCode, responseText, purchaseDataOptional)
        }
    }

    /**
     * connected follows isSuccess. Code 0 fetches the store code, code 10 opens sign-in on the UI
     * thread, and code 11 schedules the update flow; other codes are only logged. In every case
     * connecting is cleared and queued tasks are run.
     */
    override fun onSetupFinished(result: IapResult) {
        connecting = false
        connected = result.isSuccess
        when (result.getResponseCode()) {
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                queryStoreInfo()
            }

            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val service = MRGService.getInstance()
                val activity = service.currentActivity
                // Sign-in needs an activity; without one, this setup result only runs the queued
                // tasks.
                if (activity != null) {
                    val runnable = Runnable {
                        // A successful sign-in only fetches the store code; it does not change
                        // connected or start a new connection.
                        launchSignInFlow(activity)
                    }
                    MRGSThreadUtil.runOnUiThread(runnable)
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }

            11 -> {
                // Set before the delayed flow is scheduled, so connectToService calls made in the
                // meantime start no second connection.
                updatingService = true
                launchUpdateFlowDelayed()
            }

            else -> {
                MRGSLog.d(
                    "OneStoreBilling can not connect to billing service, responseCode: "
                            + result.getResponseCode()
                            + ", message: "
                            + result.message
                )
            }
        }
        // Runs after every setup result, so queued product queries and restores run even when the
        // setup did not succeed.
        runTasksFromQueue()
    }

    /**
     * Clearing both flags lets the next connectToService start a fresh connection; no reconnect is
     * attempted here.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Both the flag from the setup result and the client's own readiness must be true.
     */
    private fun isBillingReady(): Boolean {
        val available = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $available")
        return available
    }

    /**
     * connecting is set on the caller's thread before the work moves to the executor, so a second
     * call made right after the first starts nothing.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")
        if (!connected && !connecting && !updatingService) {
            connecting = true
            MRGSLog.d("OneStoreBilling startConnection")
            executor.execute { startBillingConnection() }
        }
    }

    private fun startBillingConnection() {
        billingClient.startConnection(this)
    }

    /**
     * Takes a snapshot of the queue and empties it, then posts each task to the UI thread in
     * insertion order.
     */
    private fun runTasksFromQueue() {
        val tasks = LinkedList<Runnable?>(pendingTasks)
        pendingTasks.clear()
        while (!tasks.isEmpty()) {
            val task = tasks.poll()
            MRGSThreadUtil.runOnUiThread(task)
        }
    }

    /**
     * A new collector per request keeps each request's loaded product list apart.
     */
    private fun queryProductDetails(request: MRGSBankProductsRequest) {
        val collector = ProductDetailsCollector(billingClient, request)
        collector.collect(ProductsRequestCallback(request))
    }

    /**
     * Called on the UI thread, it moves the purchase query to a background thread.
     */
    private fun runRestoreInBackground() {
        MRGSThreadUtil.invokeInBackground { clearQueueAndQuery() }
    }

    /**
     * Returns empty for a null sku or one missing from the cache.
     */
    private fun findProduct(sku: String?): Optional<ProductDetailBillingProduct> {
        MRGSLog.function()
        val item: ProductDetailBillingProduct?
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku)
            MRGSLog.d("getProductInfoInternal item is: $item")
            return Optional.ofNullable(item)
        }
        MRGSLog.d("getProductInfoInternal item is null")
        return Optional.empty()
    }

    /**
     * put replaces an existing entry with the same sku.
     */
    private fun cacheProduct(product: ProductDetailBillingProduct) {
        MRGSLog.function()
        val sku = product.sku
        MRGSLog.d("add item sku: $sku; item: $product")
        products.put(sku, product)
        MRGSLog.d("size: " + products.size)
    }

    /**
     * Only success fetches the store code; a failed sign-in is only logged.
     */
    private fun onSignInFinished(result: SignInResult) {
        if (result.isSuccessful) {
            queryStoreInfo()
        } else {
            MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
        }
    }

    private fun launchSignInFlow(activity: Activity) {
        signInClient.launchSignInFlow(activity) { result -> onSignInFinished(result) }
    }

    /**
     * The answer arrives in onStoreCodeReceived; until then storeCode keeps its earlier value.
     */
    private fun queryStoreInfo() {
        billingClient.getStoreInfoAsync { result, code -> onStoreCodeReceived(result, code) }
    }

    // The update or install flow is launched with a delay after the setup result.
    private fun launchUpdateFlowDelayed() {
        val service = MRGService.getInstance()
        val activity = service.currentActivity
        val mainHandler = Handler(Looper.getMainLooper())
        // postDelayed counts milliseconds, so the flow starts 2.5 seconds later on the main
        // thread. The activity passed to it is the one read when the flow was scheduled.
        mainHandler.postDelayed({
            launchUpdateOrInstallFlow(activity)
        }, 2500)
    }

    private fun launchUpdateOrInstallFlow(activity: Activity?) {
        MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
        billingClient.launchUpdateOrInstallFlow(activity) { result -> onUpdateFinished(result) }
    }

    /**
     * The flag is cleared first so that connectToService can proceed after a successful update. A
     * failed update ends the client connection, and nothing here retries.
     */
    private fun onUpdateFinished(result: IapResult) {
        updatingService = false
        if (result.isSuccess) {
            MRGSLog.d("OneStoreBilling updating success.")
            connectToService()
        } else {
            MRGSLog.d(
                "OneStoreBilling can not update or install oneStore services, responseCode: "
                        + result.getResponseCode() + ", message: " + result.message)
            billingClient.endConnection()
        }
    }

    /**
     * storeCode is replaced only on success; a failure keeps the previous code.
     */
    private fun onStoreCodeReceived(result: IapResult, code: String) {
        if (result.isSuccess) {
            MRGSLog.d("OneStoreBilling store code: $code")
            this.storeCode = code
        } else {
            MRGSLog.d("OneStoreBilling can't get store code, responseCode: " + result.getResponseCode() + ", " + result.message)
        }
    }

    /**
     * Entries left from an earlier restore are dropped before the query, so the queue holds only
     * the new list.
     */
    private fun clearQueueAndQuery() {
        purchaseQueue.clear()
        billingClient.queryAllPurchases { result, purchases -> onRestoreResult(result, purchases) }
    }

    /**
     * A failed query or an empty list ends the restore and reports completion. Otherwise
     * completion waits for the notifications of the purchases processed below.
     */
    private fun onRestoreResult(result: IapResult, purchaseDataList: List<PurchaseData>) {
        if (result.isFailure) {
            restoringTransactions = false
            val cause = result.message
            MRGSLog.d("OneStoreBilling restoreTransaction error, cause: $cause")
            postRestoreCompleted()
            return
        }
        if (purchaseDataList.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty")
            restoringTransactions = false
            postRestoreCompleted()
            return
        }
        // The queue is filled completely before any purchase is processed, so it holds one entry
        // per purchase the restore waits on.
        purchaseQueue.addAll(purchaseDataList)
        for (purchase in purchaseQueue) {
            processPurchase(purchase)
        }
    }

    /**
     * The purchase query after validation runs on a background thread rather than on the thread
     * that delivered the server's answer.
     */
    private fun buildAndNotify(item: ProductDetailBillingProduct, validateResult: ValidationResult) {
        MRGSThreadUtil.invokeInBackground {
            queryPurchasesInBackground(item, validateResult)
        }
    }

    private fun queryPurchasesInBackground(item: ProductDetailBillingProduct, validateResult: ValidationResult) {
        // The store query type is chosen from the product type. For example, "subs" gives
        // "subscription", while "cons" or any other value gives "inapp".
        val productType = if (item.type == "subs") "subscription" else "inapp"
        billingClient.queryPurchasesAsync(productType) { result, purchases ->
            onPurchasesQueried(item, validateResult, result, purchases)
        }
    }

    /**
     * A failed query or a missing purchase is reported as an error for the item. Otherwise the
     * first purchase with the item's sku is used: "cons" products are consumed and all other types
     * are acknowledged.
     */
    private fun onPurchasesQueried(item: ProductDetailBillingProduct, validateResult: ValidationResult, result: IapResult, purchaseDataList: List<PurchaseData>) {
        if (result.isFailure) {
            val responseCode = result.responseCode
            val responseText = "OneStoreBilling#consumePurchase failed, cause: storeCode - $responseCode message - ${result.message}"
            val error = MRGSBillingError.OneStoreError(responseCode, responseText)
            handlePurchaseError(error, item)
            return
        }
        val purchaseOptional = purchaseDataList
            .firstOrNull { data -> data.productId == item.sku }
        if (purchaseOptional == null) {
            val description = "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: " + item.sku
            val error = MRGSBillingError.MRGSBillingError(1, description)
            handlePurchaseError(error, item)
            return
        }
        val purchase = purchaseOptional
        if (item.type == "cons") {
            consumePurchase(item, purchase, validateResult)
        } else {
            acknowledgePurchase(item, purchase, validateResult)
        }
    }

    /**
     * Consumes the purchase; only after the store confirms is the success built and posted.
     */
    private fun consumePurchase(item: ProductDetailBillingProduct, purchase: PurchaseData, validateResult: ValidationResult) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseData(purchase)
            .build()
        billingClient.consumeAsync(consumeParams) { result, data ->
            onConsumeResult(item, purchase, validateResult, result, data)
        }
    }

    /**
     * Consumed purchases are not saved in purchaseRecords, so a success here leaves no cached
     * validation.
     */
    private fun onConsumeResult(item: ProductDetailBillingProduct, purchase: PurchaseData, validateResult: ValidationResult, result: IapResult, data: PurchaseData?) {
        if (result.isSuccess) {
            val purchaseResult = buildPurchaseResult(item, purchase, validateResult)
            postSuccessfulPurchase(purchaseResult)
        } else {
            val error = MRGSBillingError.OneStoreError(result.responseCode, result.message)
            handlePurchaseError(error, item)
        }
    }

    /**
     * The cached record holds the order id (or "" without one), the current user or "", and the
     * server's original JSON. An already acknowledged purchase is saved and reported at once
     * without a store call.
     */
    private fun acknowledgePurchase(item: ProductDetailBillingProduct, purchase: PurchaseData, validateResult: ValidationResult) {
        val transactionId = purchase.orderId ?: ""
        val customerId = MRGSUsers.getInstance().currentUserIdOptional.orElse("") as String
        val serverData = validateResult.getOriginalJson()
        val record = CachedValidation(transactionId, customerId, serverData)
        if (purchase.isAcknowledged) {
            purchaseRecords.saveTransaction(record)
            val purchaseResult = buildPurchaseResult(item, purchase, validateResult)
            postSuccessfulPurchase(purchaseResult)
        } else {
            val acknowledgeParams = AcknowledgeParams.newBuilder()
                .setPurchaseData(purchase)
                .build()
            billingClient.acknowledgeAsync(acknowledgeParams) { result, data ->
                onAcknowledgeResult(record, item, purchase, validateResult, result, data)
            }
        }
    }

    /**
     * The record is saved only after the store confirms the acknowledgement, so a failed
     * acknowledgement leaves no cached validation.
     */
    private fun onAcknowledgeResult(record: CachedValidation, item: ProductDetailBillingProduct, purchase: PurchaseData, validateResult: ValidationResult, result: IapResult, data: PurchaseData?) {
        if (result.isSuccess) {
            purchaseRecords.saveTransaction(record)
            val purchaseResult = buildPurchaseResult(item, purchase, validateResult)
            postSuccessfulPurchase(purchaseResult)
        } else {
            val error = MRGSBillingError.OneStoreError(result.responseCode, result.message)
            handlePurchaseError(error, item)
        }
    }

    /**
     * The completion callback always reaches the delegate on the UI thread.
     */
    private fun postRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted() }
    }

    private fun notifyRestoreCompleted() {
        if (delegate.isPresent) {
            delegate.get().onTransactionsRestoreCompleted()
        }
    }

    private fun postSuccessfulPurchase(purchaseResult: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(purchaseResult) }
    }

    private fun postFailedPurchase(purchaseResult: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(purchaseResult) }
    }

    private fun postCancelledPurchase(purchaseResult: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyCancelledPurchase(purchaseResult) }
    }

    /**
     * Runs on the UI thread. Its poll of purchaseQueue, like those in notifyFailedPurchase and the
     * skipped-purchase branch, happens on that one thread. The delegate is called before the poll,
     * so completion follows the last purchase's callback.
     */
    private fun notifySuccessfulPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(purchaseResult)
        }
        if (restoringTransactions) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoringTransactions = false
                postRestoreCompleted()
            }
        }
    }

    /**
     * A failure counts toward draining a running restore the same way a success does.
     */
    private fun notifyFailedPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(purchaseResult)
        }
        if (restoringTransactions) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoringTransactions = false
                postRestoreCompleted()
            }
        }
    }

    /**
     * A cancellation does not poll purchaseQueue or end a running restore.
     */
    private fun notifyCancelledPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveCancelledPurchase(purchaseResult)
        }
    }

    private fun postProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { notifyProductsResponse(response) }
    }

    /**
     * Products are cached before this is posted, so an auto restore started here sees a non-empty
     * cache, unless the store returned no products.
     */
    private fun notifyProductsResponse(response: MRGSBankProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsResponse(response)
        }
        if (autoRestoreEnabled) {
            restoreTransaction()
        }
    }

    private fun postProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { notifyProductsError(response) }
    }

    /**
     * Products errors never start an auto restore.
     */
    private fun notifyProductsError(response: MRGSBankProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsError(response)
        }
    }

    /**
     * Copies the order id, original JSON, signature, quantity and purchase time into the
     * transaction, then merges server data when a validation result is given. The developer
     * payload comes from the purchase data, not from payloadStorage.
     */
    private fun buildPurchaseResult(product: MRGSBillingProduct, data: PurchaseData, validateResult: ValidationResult?): BankPurchaseResult {
        val bankPurchaseTransaction = BankTransaction()
        bankPurchaseTransaction.setTransactionId(data.orderId)
        bankPurchaseTransaction.setRawPurchaseResult(data.originalJson)
        bankPurchaseTransaction.setSignature(data.signature)
        bankPurchaseTransaction.setQuantity(data.quantity)
        bankPurchaseTransaction.setOriginalPurchaseTime(data.purchaseTime)
        if (validateResult != null) {
            BillingUtils.mergeTransactionData(bankPurchaseTransaction, validateResult)
        }
        val developerPayload = data.developerPayload
        return BankPurchaseResult(product, bankPurchaseTransaction, developerPayload)
    }

    /**
     * Logs the error, sends its text to the server, and posts a failed purchase with the stored
     * payload, or "" when none is stored. A null product gives an empty product identifier.
     */
    private fun handlePurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val productIdentifier = product?.sku ?: ""
        val bankTransaction = BankTransactionMapper.toBankTransaction(product)
        val developerPayload = payloadStorage.getPayload(product?.sku)
        val purchaseResult = BankPurchaseResult(
            productIdentifier,
            product,
            bankTransaction,
            error,
            developerPayload.orElse("")
        )
        postFailedPurchase(purchaseResult)
    }

    /**
     * Reports one failure per returned purchase, using the cached product or a bare product for
     * its id. A present but empty list reports nothing; a missing list reports one failure for the
     * last requested sku.
     */
    private fun proceedPurchasesError(responseCode: Int, responseText: String, optionalPurchases: Optional<out List<PurchaseData?>?>) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $responseText")
        if (optionalPurchases.isPresent) {
            val purchases = optionalPurchases.get()
            for (data in purchases!!) {
                val error = MRGSBillingError.OneStoreError(responseCode, responseText)
                val found = findProduct(data!!.productId)
                val item = if (found.isPresent) found.get() else BillingProduct(data.productId)
                handlePurchaseError(error, item)
            }
        } else {
            val productId = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
            val found = findProduct(productId)
            val item = if (found.isPresent) found.get() else BillingProduct(productId)
            val error = MRGSBillingError.OneStoreError(responseCode, responseText)
            handlePurchaseError(error, item)
        }
    }

    /**
     * The loop runs on a background thread over its own copy of the store's list.
     */
    private fun processPurchases(purchaseDataList: List<PurchaseData>) {
        MRGSLog.function()
        val purchaseCopy = LinkedList<PurchaseData?>(purchaseDataList)
        MRGSThreadUtil.invokeInBackground { processPurchaseList(purchaseCopy) }
    }

    private fun processPurchaseList(purchaseCopy: LinkedList<PurchaseData?>) {
        for (purchase in purchaseCopy) {
            processPurchase(purchase)
        }
    }

    /**
     * Only purchase state 0 goes on to validation; any other state is reported as a failure.
     * State-0 purchases are reported from the validation cache, skipped while pending, sent as a
     * receipt, or failed when the product is not cached.
     */
    private fun processPurchase(data: PurchaseData?) {
        MRGSLog.function()
        if (data!!.purchaseState == 0) {
            MRGSLog.function()
            val productId = data.productId
            val item = findProduct(productId)
            if (item.isPresent) {
                val product: ProductDetailBillingProduct = item.get()
                val productInfo = product.getProductInfoJson()
                val payload = payloadStorage.getPayload(productId).orElse("") as String
                MRGSLog.d("purchaseInfo = " + data.originalJson)
                MRGSLog.d("dataSignature = " + data.signature)
                MRGSLog.d("productInfo = $productInfo")
                MRGSLog.d("payload = $payload")
                val transactionId = data.orderId
                val customerId = MRGSUsers.getInstance().currentUserId
                val transaction = purchaseRecords.findTransaction(transactionId, customerId)
                // An already validated purchase is reported without sending the receipt again.
                if (transaction != null) {
                    // The cached server answer is passed in place of a new one, with true as the
                    // second argument.
                    val validationResponse: JSONObject = transaction.getValidationResult()
                    val result = ValidationResult(validationResponse, true)
                    val purchaseResult = buildPurchaseResult(product, data, result)
                    postSuccessfulPurchase(purchaseResult)
                    return
                }
                // A purchase whose sku is still waiting for a server answer is skipped; during a
                // restore it still counts toward draining the queue. The sku is marked pending by
                // the same add that checks it, so two threads can't both send the receipt. It is
                // cleared by requestSuccess or requestFail.
                if (pendingSkus.add(data.productId)) {
                    // The receipt body is JSON holding the store signature, the original purchase
                    // JSON and the store code.
                    val parameters = MRGSJson.stringWithMap(
                        MRGSMap()
                            .addObject("signature", data.signature)
                            .addObject("data", data.originalJson)
                            .addObject("marketCode", storeCode))
                    val receipt = MRGSRequest.BankCheckReceipt(false)
                    val priceAmountMicros = product.priceMicros
                    // A positive micros price with a currency is sent as units. For example,
                    // 1500000 micros becomes 1.5; otherwise the product's price is sent as it is.
                    val price = priceAmountMicros.toLong()
                    if (price > 0 && product.currency.isNotEmpty()) {
                        receipt.setPrice(price * 1e-6, product.currency)
                    } else {
                        receipt.setPrice(product.price)
                    }
                    receipt.setProductTitle(product.title)
                        .setProductSku(product.sku)
                        .setTransactionReceipt(parameters)
                        .setDeveloperPayload(payload)
                        .setTransactionId(data.orderId)
                        .setQuantity(data.quantity)
                        .setBilling(getBillingName())
                    // For "cons" products, the user stored with the sku's payload comes first,
                    // then the current user, then "". All other types use the current user or "".
                    if (product.type == "cons") {
                        val forSku = payloadStorage.retrieveUserFromPayload(product.sku)
                        val getUserId = MRGSUsers.getInstance().currentUserIdOptional
                        val userId = forSku.orElse(getUserId.orElse("")) as String
                        receipt.setUserId(userId)
                    } else {
                        receipt.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse("") as String)
                    }
                    receipt.setProductType(product.type)
                    receipt.setOneStorePurchaseInfo(
                        data.productId,
                        data.orderId,
                        product.type,
                        product.priceMicros,
                        product.currency
                    )
                    MRGSLog.d("billing params2Send = " + receipt.build())
                    // The receipt goes into the sending buffer; the server's answer is handled in
                    // requestSuccess or requestFail.
                    MRGSTransferManager.addToSendingBuffer(receipt as MRGSRequest?)
                    MRGSLog.d("Product info was send")
                } else if (restoringTransactions) {
                    MRGSThreadUtil.runOnUiThread {
                        purchaseQueue.poll()
                        if (purchaseQueue.isEmpty()) {
                            restoringTransactions = false
                            postRestoreCompleted()
                        }
                    }
                }
            } else {
                // Reached when the purchased sku has not been loaded into the cache.
                val description = "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
                val error = MRGSBillingError.MRGSBillingError(3, description)
                handlePurchaseError(error, findProduct(productId).orElse(null))
            }
        } else {
            // The error text carries the raw state so the delegate can see it.
            val errorText = "proceedPurchase state: " + data.purchaseState
            val error = MRGSBillingError.OneStoreError(0, errorText)
            val product = findProduct(data.productId).orElse(null)
            handlePurchaseError(error, product ?: BillingProduct(data.productId))
        }
    }

    /**
     * Turns the collector's result into a products response or a products error for the delegate.
     */
    private inner class ProductsRequestCallback(private val productsRequest: MRGSBankProductsRequest) :
        Collector.ResultCallback<List<ProductDetailBillingProduct>> {

        override fun onFailed(error: MRGSError) {
            val response = BankProductsResponse.newInstance(error)
            postProductsError(response)
        }

        /**
         * Caches every returned product and reports as invalid each requested id not returned. For
         * example, a request for a, b and c that returns a and c gives the invalid list [b].
         */
        override fun onSuccess(resultProductList: List<ProductDetailBillingProduct>) {
            val invalidItems = LinkedList<String>()
            val loadedSkus = HashSet<String>()
            for (product in resultProductList) {
                cacheProduct(product)
                loadedSkus.add(product.sku)
            }
            // Requested items the store did not return are reported as invalid.
            for (pair in productsRequest.items) {
                if (!loadedSkus.contains(pair.first)) {
                    invalidItems.add(pair.first)
                }
            }
            val response = BankProductsResponse.newInstance(resultProductList, invalidItems)
            postProductsResponse(response)
        }
    }

    /**
     * Sends one detail query with product type "all" for every requested id. Each returned detail
     * is wrapped with the type the request gave for its id.
     */
    private class ProductDetailsCollector(
        private val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector<List<ProductDetailBillingProduct>> {

        /**
         * Collects the wrapped details from the single store answer and hands them to the callback
         * once.
         */
        private val loadedProducts = ArrayList<ProductDetailBillingProduct>(request.items.size)

        // Product id to the product type given in the request.
        private val productTypes = request.items.associate { it.first to it.second }

        /**
         * The id list comes from the map's keys, so an id requested twice is sent to the store
         * once.
         */
        override fun collect(callback: Collector.ResultCallback<List<ProductDetailBillingProduct>>) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(productTypes.keys.toList())
                .setProductType("all")
                .build()
            billingClient.queryProductDetailsAsync(params) { result, details ->
                onProductDetailsReceived(callback, result, details)
            }
        }

        private fun onProductDetailsReceived(
            callback: Collector.ResultCallback<List<ProductDetailBillingProduct>>,
            result: IapResult,
            details: List<ProductDetail>
        ) {
            // On success every returned detail is wrapped and the whole list is passed to
            // onSuccess, even when the store returned fewer products than requested.
            if (result.isSuccess) {
                for (detail in details) {
                    val productType = productTypes[detail.productId]!!
                    loadedProducts.add(ProductDetailBillingProduct(detail, productType))
                }
                callback.onSuccess(loadedProducts)
            } else {
                MRGSLog.d("Can't get product details from store: " + result.getResponseCode() + " - " + result.message)
                // Code 10 keeps its code with a sign-in message; every other failure is reported
                // as code 1 with the store's message.
                callback.onFailed(
                    if (result.getResponseCode() == 10)
                        MRGSBillingError.OneStoreError(
                            result.getResponseCode(),
                            "User is not logged in to the ONEstore. Please login to store!"
                        )
                    else
                        MRGSBillingError.OneStoreError(1, result.message)
                )
            }
        }
    }

    companion object {
        /**
         * Returned by getBillingName and set as the billing name on every receipt.
         */
        private const val BILLING_NAME = "onestore"
    }
}
