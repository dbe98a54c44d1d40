/*
 * Implements the billing backend on the Play Billing client: it connects on demand, loads product
 * details, launches purchase and subscription-change flows, validates, consumes or acknowledges
 * purchases, and restores past ones. Work that needs a connection goes through runWhenConnected,
 * which runs it on the UI thread or queues it in pendingTasks until onBillingSetupFinished drains
 * the queue. The client reports results to onPurchasesUpdated, which splits them into success,
 * cancel and failure paths. Successful purchases reach validatePurchase through processPurchases,
 * and handleValidatedPurchase then consumes "cons" products and acknowledges the rest.
 * pendingPurchase holds the last launched request so callbacks can recover its product and
 * payload.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingApi
import games.my.mrgs.billing.BillingLifecycle
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.Preconditions
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class GoogleBillingService(context: Context) :
    BaseBilling<GoogleBillingProduct, PurchaseTransaction>(), PurchasesUpdatedListener, BillingClientStateListener,
    BillingApi, BillingLifecycle {
    /**
     * Single background thread, used here only to start the client connection off the caller's
     * thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    internal val billingClient: BillingClient

    /**
     * Set only after a flow launches with OK. Purchase callbacks read it to recover the product
     * and developer payload when the client gives no usable purchase list.
     */
    @Volatile
    internal var pendingPurchase: PurchaseRequestContext<GoogleBillingProduct>? = null
    /**
     * Tasks waiting for a connection. onBillingSetupFinished posts each of them to the UI thread,
     * whether setup succeeded or failed.
     */
    private val pendingTasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * connecting blocks a second connection attempt while one is in flight.
     * onBillingServiceDisconnected resets both flags so that a new attempt can start.
     */
    private var connecting = false
    private var connected = false

    init {
        Preconditions.checkNotNull(context, "Context cannot be null.")
        // enablePendingPurchases lets purchases in the PENDING state reach processPurchases. This
        // service registers itself as the purchase listener, so all purchase results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    override fun startConnection() = connectToService()

    override fun onStart() = connectToService()

    private fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$connected connecting=$connecting")
        // Returns early when a connection already exists or is being made, so repeated calls from
        // onStart, runWhenConnected and reconnects start at most one attempt.
        if (!connected && !connecting) {
            connecting = true
            MRGSLog.d("MRGSBilling startConnection")
            executor.execute {
                try {
                    billingClient.startConnection(this)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSBilling connection failed: ${e.message}", e)
                    val message: String? = e.message
                    val debugMessage =
                        if (MRGSStringUtils.isEmpty(message)) "Couldn't make the billing connection" else message!!
                    onBillingSetupFinished(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage(debugMessage).build()
                    )
                }
            }
        }
    }

    private fun isConnectedAndReady(): Boolean {
        // Both the local flag and the client's own readiness must hold. A client that dropped its
        // connection without a disconnect callback therefore still reads as unavailable.
        val billingAvailable = connected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $billingAvailable")
        return billingAvailable
    }

    private fun queryPurchases() {
        val types = listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)
        val restorer = PurchaseRestorer(billingClient, types)
        restorer.restore(this::handleRestoredPurchases)
    }

    override fun handleValidatedPurchase(
        product: GoogleBillingProduct,
        transaction: PurchaseTransaction,
        validationResult: ValidationResult
    ) {
        // The type is compared with the literal "cons". Only that type is consumed; every other
        // type goes to acknowledgeOrConsume.
        if (product.type == "cons") {
            consumePurchase(transaction, product, validationResult)
        } else {
            acknowledgeOrConsume(transaction, product, validationResult)
        }
    }

    override fun isBillingAvailable(context: Context): Boolean {
        return isConnectedAndReady()
    }

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")
        // Clearing both flags lets connectToService start afresh. The reconnect happens only while
        // the app is active; otherwise the next runWhenConnected or onStart triggers it.
        connecting = false
        connected = false
        if (MRGService.getInstance().isAppActive()) {
            connectToService()
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        // Any response code other than OK leaves connected false, and the queued tasks below still
        // run.
        connected = result.responseCode == BillingClient.BillingResponseCode.OK
        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service " + result.debugMessage)
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }
        // The queue is snapshotted and then cleared, so each queued task is posted exactly once.
        // After a failed setup, a deferred isBillingAvailable callback therefore reports false.
        val tasks = LinkedList(pendingTasks)
        pendingTasks.clear()
        while (!tasks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(tasks.poll())
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Every non-null purchase list is forwarded to the tracking dispatcher, whatever the
        // response code.
        if (purchases != null) {
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(
                result.responseCode,
                ArrayList(purchases)
            )
        }
        // OK with a purchase list goes to background processing. OK with a null list is neither
        // this case nor a cancel, so it falls through to the failure path below.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent()
            handlePurchaseList(purchases)
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            // Without purchases, the product comes from pendingPurchase. If nothing has been
            // launched, a placeholder with the id "unknown" is used.
            if (purchases.isNullOrEmpty()) {
                val product = pendingPurchase?.getProduct() ?: BillingProduct("unknown")
                onPurchaseCanceled(product, null)
            } else {
                purchases.forEach {
                    // Only the first product id of each purchase is used for the lookup; products
                    // that were never loaded get a bare BillingProduct. The payload comes from the
                    // pending request, not from storage.
                    val productId = it.products[0]
                    val product = getProduct(productId) ?: BillingProduct(productId)
                    val payload = pendingPurchase?.getDeveloperPayload()
                    onPurchaseCanceled(product, PurchaseTransaction(it, payload))
                }
            }
            return
        }
        BillingMetrics.logFailedEvent()
        val debugMessage = result.debugMessage
        // The debug message is preferred. With an empty debug message and, say, response code 7,
        // the text is "onPurchasesUpdated with responseCode: 7".
        val message = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
            "onPurchasesUpdated with debugMessage: $debugMessage"
        } else {
            "onPurchasesUpdated with responseCode: " + result.responseCode
        }
        val error = MRGSBillingError.google(result.responseCode, message)
        if (purchases.isNullOrEmpty()) {
            val product = pendingPurchase?.getProduct() ?: BillingProduct("unknown")
            onPurchaseFailed(
                product,
                null,
                null, error
            )
        } else {
            purchases.forEach {
                val productId = it.products[0]
                val product = getProduct(productId) ?: BillingProduct(
                    productId
                )
                val payload = pendingPurchase?.getDeveloperPayload()
                onPurchaseFailed(product, PurchaseTransaction(it, payload), null, error)
            }
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        // Opens the store's subscription page for this app's package through an ACTION_VIEW intent
        // on the given activity.
        val link =
            "https://play.google.com/store/account/subscriptions?package=" + activity.packageName
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        activity.startActivity(intent)
    }

    override fun redeemPromoCode(promoCode: String) {
        // Nothing happens when there is no current activity, and no callback reports that case.
        // The promo code is appended to the link as given.
        val activity = MRGService.getInstance().getCurrentActivity()
        if (activity != null) {
            val redeemLink = "https://play.google.com/redeem?code=$promoCode"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(redeemLink))
            activity.startActivity(intent)
        }
    }

    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        // When already connected, the callback runs on the calling thread. Otherwise it waits for
        // setup and is then posted to the UI thread, where availability is checked again.
        if (isConnectedAndReady()) {
            callback?.onAvailable(isConnectedAndReady())
        } else {
            runWhenConnected {
                val callbackWrapper = Runnable {
                    if (callback != null) {
                        callback.onAvailable(isConnectedAndReady())
                    }
                }
                MRGSThreadUtil.runOnUiThread(callbackWrapper)
            }
        }
    }

    /**
     * Builds flow params for the single product with its offer token. The whole flow is deferred
     * through runWhenConnected, so it runs on the UI thread after a connection exists.
     */
    private fun launchPurchaseFlow(
        activity: Activity,
        pending: PurchaseRequestContext<GoogleBillingProduct>
    ) {
        val product: GoogleBillingProduct = pending.getProduct()
        runWhenConnected {
            val productDetailsParams: BillingFlowParams.ProductDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product.getOriginalProduct())
                    .setOfferToken(product.offerToken)
                    .build()
            val flowParamsBuilder: BillingFlowParams.Builder =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    java.util.Collections.singletonList(
                        productDetailsParams
                    )
                )

            val userId = pending.getUserId()
            var obfuscatedAccountId: String = pending.getOriginalRequest().obfuscatedAccountId
            // When the request has no account id, the MD5 of the user id is used instead. Either
            // way, the value is set on the builder only if it is non-empty.
            if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                obfuscatedAccountId = MRGS.md5(userId)
            }
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                flowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId)
            }

            // The profile id is only set together with an account id
            val profileId: String = pending.getOriginalRequest().obfuscatedProfileId
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId) && MRGSStringUtils.isNotEmpty(
                    profileId
                )
            ) {
                flowParamsBuilder.setObfuscatedProfileId(profileId)
            }
            BillingMetrics.logPurchasingEvent()
            val launchResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build())
            // Only a successful launch records pendingPurchase and stores the payload and promo
            // code under the product's sku for later validation and restore. The purchase outcome
            // itself arrives later in onPurchasesUpdated.
            if (launchResult.responseCode == BillingClient.BillingResponseCode.OK) {
                pendingPurchase = pending
                getPayloadStorage().putPayload(
                    product.sku, userId,
                    pending.getDeveloperPayload(), pending.getOriginalRequest().promoCode
                )
            } else {
                val debugMessage = launchResult.debugMessage
                val message = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                    "launchBillingFlow with debugMessage: $debugMessage"
                } else {
                    "launchBillingFlow with responseCode: " + launchResult.responseCode
                }
                val error = MRGSBillingError.google(launchResult.responseCode, message)
                // A failed launch is reported with no transaction and no validation result, and
                // pendingPurchase keeps its previous value.
                onPurchaseFailed(product, null, null, error)
            }
        }
    }

    override fun doRestoreTransactions() {
        // The query waits for a connection and then runs off the UI thread. Its results return
        // through handleRestoredPurchases.
        runWhenConnected { MRGSThreadUtil.invokeInBackground(this::queryPurchases) }
    }

    override fun createValidationRequest(
        product: GoogleBillingProduct,
        transaction: PurchaseTransaction
    ): HttpRequest {
        val gProduct = product as GoogleBillingProduct
        val gTransaction = transaction as PurchaseTransaction
        val productsList = JSONArray()
        // One JSON entry is built per product id in the transaction. Title, price and currency are
        // added only for products that were loaded.
        val productIds = gTransaction.getProducts()
        for (productId in productIds) {
            val productParams = JSONObject()
            productParams.put("productId", productId)
            val productDetails = getProduct(productId) as GoogleBillingProduct?
            if (productDetails != null) {
                productParams.put("title", productDetails.title)
                // Price and currency are sent only for non-subscription products. The price is
                // micros scaled to units, so "1990000" becomes about 1.99. If parsing fails, as
                // with an empty priceMicros, the formatted price string is sent instead and
                // currency is left out.
                if (gProduct.type != BillingClient.ProductType.SUBS) {
                    try {
                        productParams.put(
                            "price",
                            productDetails.priceMicros.toDouble() * 0.000001
                        )
                        productParams.put("currency", productDetails.currency)
                    } catch (e: Exception) {
                        productParams.put("price", productDetails.price)
                    }
                }
            }
            productsList.put(productParams)
        }
        val device = JSONObject()
        device.put("deviceId", DeviceUtils.getDeviceIdBlocking())
        device.put("country", MRGSDevice.getInstance().country)
        if (DeviceUtils.hasAdvertisingId()) {
            device.put("idfa", DeviceUtils.getAdvertisingId())
        }
        if (DeviceUtils.hasVendorId()) {
            device.put("idfv", DeviceUtils.getVendorId())
        }
        val user = JSONObject()
        // For "cons" products, the user id stored for this sku at launch wins over the current
        // user. The fallback is the current user id, or an empty string when there is none.
        if (gProduct.type == "cons") {
            val userId = MRGSUsers.getInstance().currentUserIdOptional
                .orElse("") as String
            user.put("userId", getPayloadStorage().getUserIdOrDefault(gProduct.sku, userId))
        } else {
            user.put("userId", MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }
        val innerPayload = MRGSMap()
            .addObject("signature", gTransaction.developerPayload)
            .addObject("data", gTransaction.orderId)
        val receiptDataJSON = MRGSJson.stringWithMap(innerPayload)
        val data = JSONObject()
        data.put("productParams", productsList)
        data.put("device", device)
        data.put("user", user)
        data.put("createTime", gTransaction.purchaseTime / 1000)
        data.put("transactionId", gTransaction.purchaseToken)
        data.put("developerPayload", gTransaction.receipt)
        data.put("transactionReceipt", receiptDataJSON)
        data.put("isSubscription", gProduct.type == BillingClient.ProductType.SUBS)
        // Promo code saved at launch for this sku; it is omitted when empty.
        val promoCode = getPayloadStorage().getPromoCode(gProduct.sku)
        if (MRGSStringUtils.isNotEmpty(promoCode)) {
            data.put("promocode", promoCode)
        }
        if (DeviceUtils.hasAppsFlyerId()) {
            data.put("appsflyerId", DeviceUtils.getAppsFlyerId())
        }
        val appId = MRGSApplication.getInstance().appId
        // The host is obtained by casting the service singleton to MRGServiceImpl. The request is
        // a JSON POST to the payments endpoint for this app id.
        val url: String =
            (MRGService.getInstance() as MRGServiceImpl).getHost().paymentsGoogle(appId)
        return HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data.toString()))
            .build()
    }

    private fun handlePurchaseList(purchases: List<Purchase>) {
        // Copies the client's list before handing it to a background thread.
        val list = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { processPurchases(list) }
    }

    private fun consumePurchase(
        transaction: PurchaseTransaction,
        product: GoogleBillingProduct,
        validationResult: ValidationResult
    ) {
        MRGSThreadUtil.invokeInBackground {
            // Consumption starts on a background thread. The purchase is reported successful only
            // after the client confirms the consume with OK; any other code reports a failure that
            // carries the validation result.
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(transaction.getRawPurchaseToken())
                .build()
            billingClient.consumeAsync(params) { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onPurchaseSuccess(product, transaction, validationResult)
                } else {
                    val error = MRGSBillingError.google(
                        billingResult.responseCode,
                        "consumeAsync with error: $billingResult"
                    )
                    BillingMetrics.logConsumingFailedEvent()
                    onPurchaseFailed(product, transaction, validationResult, error)
                }
            }
        }
    }

    override fun requestProducts(productIds: Set<MRGSPair<String, String>>) {
        runWhenConnected {
            // Loads details for the requested id pairs once connected. On success, ids missing
            // from the returned products are collected as not found.
            ProductDetailsLoader(billingClient, productIds)
                .collect(object : Collector.ResultCallback<List<GoogleBillingProduct>> {
                    override fun onFailed(error: MRGSError) {
                        onProductsError(error)
                    }

                    override fun onSuccess(products: List<GoogleBillingProduct>) {
                        val requested = HashSet<String>()
                        for (product in products) {
                            requested.add(product.sku)
                        }
                        val notFound = LinkedList<String>()
                        // For example, requesting ids a and b and receiving only a passes the
                        // products for a and reports b as not found.
                        for (pair in productIds) {
                            if (!requested.contains(pair.first)) {
                                notFound.add(pair.first as String)
                            }
                        }
                        onProductsLoaded(products, notFound)
                    }
                })
        }
    }

    override fun startPurchaseFlow(
        activity: Activity,
        pending: PurchaseRequestContext<GoogleBillingProduct>
    ) {
        val oldProductSKU = pending.getOriginalRequest().oldSubscriptionId
        // A non-empty old subscription id turns this request into a subscription change. That
        // change requires the old product to be loaded already; otherwise the purchase fails at
        // once with InvalidProductIdentifier.
        if (MRGSStringUtils.isNotEmpty(oldProductSKU)) {
            val oldGProduct = getProduct(oldProductSKU)
            if (oldGProduct == null) {
                val error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Couldn't change subscription, cause: old subscription ('" +
                            oldProductSKU + "') wasn't loaded." +
                            " Please load the product before to interact with it"
                )
                onPurchaseFailed(pending.getProduct(), null, null, error)
            } else {
                runWhenConnected(
                    SubscriptionUpdateTask(this, oldGProduct, pending, activity)
                )
            }
        } else {
            // Plain purchase. launchPurchaseFlow waits for a connection itself.
            launchPurchaseFlow(activity, pending)
        }
    }

    // Runs the task on the UI thread once connected, otherwise queues it and connects
    private fun runWhenConnected(runnable: Runnable) {
        if (isConnectedAndReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingTasks.add(runnable)
            // Since connectToService returns early during an attempt, all tasks queued meanwhile
            // share one connection attempt.
            connectToService()
        }
    }

    private fun handleRestoredPurchases(purchases: List<Purchase>) {
        val transactions = ArrayList<Transaction>()
        for (purchase in purchases) {
            // The payload is read from storage by the first product id, as saved by
            // launchPurchaseFlow.
            val productId = purchase.products[0]
            val payload = if (productId != null) getPayloadStorage().getDeveloperPayload(productId) else ""
            transactions.add(PurchaseTransaction(purchase, payload))
        }
        onTransactionsRestored(transactions)
    }

    private fun processPurchases(purchases: LinkedList<Purchase>) {
        for (purchase in purchases) {
            val productId = purchase.products[0]
            val product = getProduct(productId) as GoogleBillingProduct?
            val payload = if (productId != null) getPayloadStorage().getDeveloperPayload(productId) else ""
            val transaction = PurchaseTransaction(purchase, payload)
            // A purchase for a product that was never loaded fails with unknownProduct and is not
            // validated, consumed or acknowledged here.
            if (product == null) {
                val error = MRGSBillingError.unknownProduct(productId)
                onPurchaseFailed(
                    BillingProduct(productId),
                    transaction, null, error
                )
                continue
            }
            // PURCHASED goes on to validation, and PENDING is reported as pending.
            // UNSPECIFIED_STATE fails, with that state value used as the error code.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    val error = MRGSBillingError.MRGSBillingError(
                        Purchase.PurchaseState.UNSPECIFIED_STATE,
                        "proceedPurchase UNSPECIFIED_STATE"
                    )
                    onPurchaseFailed(product, transaction, null, error)
                }
                Purchase.PurchaseState.PURCHASED -> validatePurchase(product, transaction)
                Purchase.PurchaseState.PENDING -> {
                    BillingMetrics.logPendingEvent()
                    onPurchasePending(product, transaction)
                }
            }
        }
    }

    private fun acknowledgeOrConsume(
        transaction: PurchaseTransaction,
        product: GoogleBillingProduct,
        validationResult: ValidationResult
    ) {
        MRGSThreadUtil.invokeInBackground {
            // An already acknowledged purchase is reported successful without another call to the
            // client.
            if (transaction.isAcknowledged()) {
                onPurchaseSuccess(product, transaction, validationResult)
            } else {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(transaction.getRawPurchaseToken())
                    .build()
                billingClient.acknowledgePurchase(params) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onPurchaseSuccess(product, transaction, validationResult)
                    } else {
                        val error = MRGSBillingError.google(
                            billingResult.responseCode,
                            "onAcknowledgePurchaseResponse with error: $billingResult"
                        )
                        // Acknowledgment failures log the same consuming-failed metric as failed
                        // consumes.
                        BillingMetrics.logConsumingFailedEvent()
                        onPurchaseFailed(product, transaction, validationResult, error)
                    }
                }
            }
        }
    }
}
