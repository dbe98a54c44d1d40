/*
 * Keeps the products loaded from the store in a map by sku, and every later step consults it: a
 * purchase or restored purchase whose product isn't there fails as unknown. Products and owned
 * purchases are queried one price type after another, with each HMS task's success listener
 * starting the next query. Validation requests carry the sku as sq and are answered through
 * requestSuccess or requestFail. pendingSkus stops a second request for a sku from being sent
 * while one waits, and the restoring counter lets the last answer of a restore report completion.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.RequestCallback;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Huawei AppGallery implementation of MRGSBilling through HMS IAP. A purchase's payment screen is
 * started by HuaweiBillingProxyActivity, which hands the answer back to handlePurchaseResult; paid
 * purchases are validated by the server through the transfer manager, then consumables are
 * consumed. Delegate callbacks are posted to the UI thread.
 */
public class HuaweiBilling extends MRGSBilling implements RequestCallback {

    /** HMS price types: a product's type decides which one it is queried and bought as. */
    private static final int PRICE_TYPE_CONSUMABLE = 0;
    private static final int PRICE_TYPE_NON_CONSUMABLE = 1;
    private static final int PRICE_TYPE_SUBSCRIPTION = 2;
    /**
     * These are the payment screen's order codes: 0 is paid and 60000 is the user's cancel.
     * handlePurchaseResult treats any other code as a failure.
     */
    private static final int ORDER_STATE_SUCCESS = 0;
    private static final int ORDER_STATE_CANCEL = 60000;

    private final IapClient iapClient;
    /**
     * Loaded products by sku. A later load replaces the object for the same sku, nothing removes
     * entries, and purchase data is written onto these objects.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Skus sent for validation and not yet answered. verifyPurchase doesn't send a purchase whose
     * sku is listed here.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Payloads by sku, written at buy time and read back into the results for that sku.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /** Restored purchases sent for validation and not yet answered; -1 while no restore runs. */
    private final AtomicInteger restoring = new AtomicInteger(-1);

    private volatile Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * The product of the latest buyItem, which lets a cancel or failure from the payment screen
     * name its product. A new purchase replaces it, and only a validated purchase clears it.
     */
    private volatile Optional<BillingProduct> pendingProduct = Optional.empty();
    /**
     * It is false until the first isEnvReady answer, and each answer overwrites it.
     */
    private volatile boolean available;
    private boolean autoRestoreEnabled;

    public HuaweiBilling() {
        MRGSLog.d("MRGSHuaweiBilling init");
        iapClient = Iap.getIapClient(MRGService.getAppContext());
        // Starts the asynchronous environment check, so isBillingAvailable(Context) has an answer
        // later.
        isBillingAvailable(MRGService.getAppContext(), null);
    }

    @Override
    public String getBillingName() {
        return BILLING_HUAWEI;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean bAuto) {
        autoRestoreEnabled = bAuto;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Returns the last cached answer without asking HMS again.
        return available;
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        // Each call refreshes the cached flag as well as answering the callback.
        iapClient.isEnvReady()
                .addOnSuccessListener(result -> onAvailability(true, callback))
                .addOnFailureListener(e -> {
                    MRGSLog.d("MRGSHuaweiBilling isEnvReady failed: " + e);
                    onAvailability(false, callback);
                });
    }

    private void onAvailability(boolean isAvailable, MRGSBillingAvailableCallback callback) {
        available = isAvailable;
        if (callback != null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onAvailable(isAvailable));
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for huawei billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d("Not supported yet for huawei billing");
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return productId == null ? null : products.get(productId);
    }

    /**
     * Queries the requested ids once per price type, one query at a time; ids the store doesn't
     * return are reported as invalid.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // A null or empty request gets a products error instead of an empty response.
        if (request == null || request.isEmpty()) {
            notifyProductsError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"));
            return;
        }
        // Maps each requested id to the type the caller gave, so a loaded product gets that type
        // back. Its key set later seeds the invalid ids.
        final Map<String, String> types = new ConcurrentHashMap<>();
        final List<List<String>> idsByPriceType = new ArrayList<>();
        // There is one list per price type, indexed by the type's value 0 to 2, so priceType()
        // picks the list directly.
        for (int i = 0; i <= PRICE_TYPE_SUBSCRIPTION; i++) {
            idsByPriceType.add(new ArrayList<String>());
        }
        for (MRGSPair<String, String> item : request.getItems()) {
            types.put(item.first, item.second);
            // For example, gems with cons goes to list 0, vip with subs to list 2, and an id with
            // any other type to list 1.
            idsByPriceType.get(priceType(item.second)).add(item.first);
        }
        // The chain starts at type 0, and the loaded list collects products across all the
        // queries.
        queryProducts(PRICE_TYPE_CONSUMABLE, idsByPriceType, types, new ArrayList<BillingProduct>());
    }

    private void queryProducts(final int priceType, final List<List<String>> idsByPriceType,
                               final Map<String, String> types, final List<BillingProduct> loaded) {
        // Past the last type the chain ends, and the collected products are delivered once.
        if (priceType >= idsByPriceType.size()) {
            onProductsLoaded(loaded, types);
            return;
        }
        List<String> ids = idsByPriceType.get(priceType);
        // An empty list is skipped without a store call.
        if (ids.isEmpty()) {
            queryProducts(priceType + 1, idsByPriceType, types, loaded);
            return;
        }
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(priceType);
        req.setProductIds(ids);
        // The next type is queried only from this success listener, so the queries run in
        // sequence. A failure ends the chain with a products error, and the products found so far
        // are neither stored nor delivered.
        iapClient.obtainProductInfo(req)
                .addOnSuccessListener(result -> {
                    for (ProductInfo info : result.getProductInfoList()) {
                        loaded.add(toProduct(info, types.get(info.getProductId())));
                    }
                    queryProducts(priceType + 1, idsByPriceType, types, loaded);
                })
                .addOnFailureListener(e -> notifyProductsError(toError(e, "obtainProductInfo failed")));
    }

    private void onProductsLoaded(List<BillingProduct> loaded, Map<String, String> types) {
        // Starts with every requested id and removes each one the store returned. For example, if
        // a, b and c are requested and the store returns a and c, the invalid ids are [b].
        List<String> invalidIds = new LinkedList<>(types.keySet());
        for (BillingProduct product : loaded) {
            products.put(product.sku, product);
            invalidIds.remove(product.sku);
        }
        final BankProductsResponse response = BankProductsResponse.newInstance(loaded, invalidIds);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Auto-restore runs only after the products are in the map, since verifyPurchase looks
            // them up there.
            if (autoRestoreEnabled) {
                restoreTransaction();
            }
        });
    }

    private static BillingProduct toProduct(ProductInfo info, String type) {
        BillingProduct product = new BillingProduct(info.getProductId());
        product.title = info.getProductName();
        product.description = info.getProductDesc();
        product.price = info.getPrice();
        // Micros are kept as a decimal string, and verifyPurchase parses them back: 990000 becomes
        // a price of 0.99.
        product.priceMicros = String.valueOf(info.getMicrosPrice());
        product.currency = info.getCurrency();
        // HMS gives one price here, so the original price fields copy the current ones.
        product.originalPrice = product.price;
        product.originalPriceMicros = product.priceMicros;
        product.type = type;
        return product;
    }

    @Override
    public void buyItem(String identifier) {
        // The payload is an empty string, not null.
        buyItem(identifier, "");
    }

    @Override
    public void buyItem(String identifier, String developerPayload) {
        if (identifier == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(identifier, developerPayload));
    }

    /**
     * The product must be loaded, a screen shown and the user known, and the payload at most 255
     * bytes; then HMS makes the purchase intent, whose payment screen the proxy activity starts.
     */
    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        if (request == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Only a product loaded by an earlier requestProductsInfo can be bought, and its type
        // picks the HMS price type below.
        final BillingProduct product = request.getProductId() == null ? null : products.get(request.getProductId());
        if (product == null) {
            failPurchase(MRGSBillingError.unknownProduct(request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null"), product);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }
        final String payload = request.getDeveloperPayload().orElse("");
        // The limit counts the bytes of the default charset, not characters. On Android that
        // charset is UTF-8, so 128 Cyrillic letters make 256 bytes and fail before anything is
        // stored.
        if (payload.getBytes().length > 255) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // The product is recorded before the intent is created, so both the proxy activity's
        // answer and a failure of the intent can name it. The payload is keyed by sku for the
        // results that follow.
        pendingProduct = Optional.of(product);
        payloadStorage.putPayload(product.sku, payload);
        BillingMetrics.logPurchasingEvent();

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(product.sku);
        req.setPriceType(priceType(product.type));
        req.setDeveloperPayload(payload);
        iapClient.createPurchaseIntent(req)
                .addOnSuccessListener(result -> {
                    Intent intent = new Intent(activity, HuaweiBillingProxyActivity.class);
                    // The HMS status is wrapped so it can travel to the proxy activity as an
                    // intent extra.
                    intent.putExtra("resolution", new StatusFix(result.getStatus()));
                    activity.startActivity(intent);
                })
                .addOnFailureListener(e -> failPurchase(toError(e, "createPurchaseIntent failed"), product));
    }

    /**
     * The payment screen's answer, from HuaweiBillingProxyActivity: a paid purchase goes to the
     * server, a cancel or a failure to the delegate.
     */
    public void handlePurchaseResult(int code, PurchaseResultInfo info) {
        MRGSLog.d("MRGSHuaweiBilling handlePurchaseResult: " + code);
        // This is null if no purchase was started, and then the cancel or failure result carries
        // an empty sku.
        BillingProduct product = pendingProduct.orElse(null);
        if (code == ORDER_STATE_CANCEL) {
            BillingMetrics.logCanceledEvent();
            String sku = product != null ? product.sku : "";
            String payload = payloadStorage.getPayload(product != null ? product.sku : null).orElse("");
            final BankPurchaseResult result = new BankPurchaseResult(sku, product,
                    MRGSBillingError.MRGSBillingError(0, "User canceled purchase"), payload);
            MRGSThreadUtil.runOnUiThread(() -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(result);
                }
            });
            return;
        }
        // A success code without purchase data counts as a failure, because there is nothing to
        // validate.
        if (code != ORDER_STATE_SUCCESS || info == null || MRGSStringUtils.isEmpty(info.getInAppPurchaseData())) {
            BillingMetrics.logFailedEvent();
            failPurchase(MRGSBillingError.huawei(code, "Purchase failed with code: " + code), product);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        // Metrics count the purchase as paid before validation, and the delegate hears of success
        // only from requestSuccess.
        verifyPurchase(info.getInAppPurchaseData(), info.getInAppDataSignature());
    }

    /**
     * Sends each purchase the store holds for the player to the server; completion is reported
     * once every one is answered.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // -1 means idle, so swapping to 0 lets only one restore run at a time, and finishRestore
        // sets it back to -1.
        if (!restoring.compareAndSet(-1, 0)) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        BillingMetrics.logRestoredEvent();
        // Owned purchases are gathered across all three price types before any is sent.
        queryOwned(PRICE_TYPE_CONSUMABLE, new ArrayList<MRGSPair<String, String>>());
    }

    private void queryOwned(final int priceType, final List<MRGSPair<String, String>> owned) {
        // The counter is set to the number gathered before any verification starts, so the answers
        // counted down by finishRestored reach 0 on the last one. With nothing gathered, the
        // restore completes at once.
        if (priceType > PRICE_TYPE_SUBSCRIPTION) {
            restoring.set(owned.size());
            for (MRGSPair<String, String> purchase : owned) {
                verifyPurchase(purchase.first, purchase.second);
            }
            if (owned.isEmpty()) {
                finishRestore();
            }
            return;
        }
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        iapClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> {
                    List<String> data = result.getInAppPurchaseDataList();
                    List<String> signatures = result.getInAppSignature();
                    for (int i = 0; data != null && i < data.size(); i++) {
                        // Signatures are matched to data by index, and a missing signature becomes
                        // an empty string.
                        owned.add(new MRGSPair<>(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
                    }
                    queryOwned(priceType + 1, owned);
                })
                .addOnFailureListener(e -> {
                    // A failed type is logged and skipped, so the restore still covers the other
                    // types and still completes.
                    MRGSLog.error("MRGSHuaweiBilling obtainOwnedPurchases failed: " + e);
                    queryOwned(priceType + 1, owned);
                });
    }

    /** One restored purchase is answered; the last one completes the restore. */
    private void finishRestored() {
        // Outside a restore the counter is -1, so nothing happens. During a restore of 3 purchases
        // it goes 3, 2, 1, 0, and reaching 0 completes the restore.
        if (restoring.get() > 0 && restoring.decrementAndGet() == 0) {
            finishRestore();
        }
    }

    private void finishRestore() {
        restoring.set(-1);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Queues the purchase for the server's validation, unless one of the same product waits for
     * its answer.
     */
    private void verifyPurchase(String purchaseData, String signature) {
        final InAppPurchaseData purchase;
        try {
            // Any exception from parsing the HMS JSON becomes a failed purchase.
            purchase = new InAppPurchaseData(purchaseData);
        } catch (Exception e) {
            failPurchase(MRGSBillingError.huawei(-1, "Couldn't read the purchase: " + e.getMessage()), pendingProduct.orElse(null));
            return;
        }
        BillingProduct product = products.get(purchase.getProductId());
        if (product == null) {
            failPurchase(MRGSBillingError.unknownProduct(purchase.getProductId()), new BillingProduct(purchase.getProductId()));
            return;
        }
        // The skipped purchase still counts as one answer for a running restore.
        if (pendingSkus.contains(product.sku)) {
            finishRestored();
            return;
        }
        MRGSPayLog.log("MRGSHuaweiBilling", "verify purchase on server", product);
        // The purchase's ids and payload are written onto the shared product object.
        // requestSuccess falls back to these when the request's params lack HUAWEI_ITEM.
        product.transactionId = purchase.getOrderID();
        product.transactionReceipt = purchaseData;
        product.purchaseToken = purchase.getPurchaseToken();
        product.developerPayload = purchase.getDeveloperPayload();

        MRGSMap productInfo = new MRGSMap();
        productInfo.put("localizedDescription", product.description);
        productInfo.put("localizedTitle", product.title);
        productInfo.put("productIdentifier", product.sku);
        // Micros from toProduct are scaled to units, so 4990000 becomes 4.99.
        productInfo.put("price", Long.parseLong(product.priceMicros) * 1e-6);
        productInfo.put("localeIdentifier", product.currency);
        productInfo.put("type", product.type);

        MRGSMap post = new MRGSMap();
        post.put("transactionReceipt", purchaseData);
        post.put("transactionSignature", signature);
        // transactionIdentifier carries the sku, while the order id goes in transactionId.
        post.put("transactionIdentifier", product.sku);
        post.put("transactionId", purchase.getOrderID());
        post.put("developerPayload", purchase.getDeveloperPayload());
        post.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        post.put("product", productInfo);
        post.put("platform", "Android");
        post.put("billing", getBillingName());

        MRGSMap huaweiItem = new MRGSMap();
        huaweiItem.put("productId", product.sku);
        huaweiItem.put("orderId", purchase.getOrderID());
        huaweiItem.put("purchaseToken", purchase.getPurchaseToken());
        huaweiItem.put("purchaseData", purchaseData);
        huaweiItem.put("originalPurchaseTime", purchase.getPurchaseTime());

        MRGSMap sending = new MRGSMap();
        sending.put("SEND_NOW", true);
        sending.put("SECURE", true);
        // HUAWEI_ITEM rides along in the sending params, and requestSuccess reads it back from
        // there to build the transaction.
        sending.put("HUAWEI_ITEM", huaweiItem);

        MRGSMap request = new MRGSMap();
        // sq names the sku, and skuOf falls back on it when an answer carries no sku of its own.
        request.put("GET", new MRGSMap("action", "BankCheckReceipt").addObject("sq", product.sku));
        request.put("POST", post);
        request.put("SENDING_PARAMS", sending);
        // The sku is marked pending just before the request is queued. Its answer, success or
        // failure, releases it.
        pendingSkus.add(product.sku);
        BillingMetrics.logStartValidationEvent();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * The server validated the purchase: the delegate hears of it and a consumable is consumed.
     */
    @Override
    public void requestSuccess(ValidationResult result, MRGSMap params) {
        // The sku comes from the validation result, or else from the request's sq.
        String sku = skuOf(result.getSqOrProductId(), params);
        BillingProduct product = sku == null ? null : products.get(sku);
        if (product == null) {
            // An answer naming no known product can't be matched to one pending entry, so every
            // pending sku is cleared.
            pendingSkus.clear();
            failPurchase(MRGSBillingError.unknownProduct(sku), new BillingProduct(sku));
            return;
        }
        pendingSkus.remove(sku);
        BillingMetrics.logSuccessfulValidationEvent();
        MRGSMap item = params == null ? null : params.<MRGSMap>getFromPath("SENDING_PARAMS", "HUAWEI_ITEM");
        BankTransaction transaction = new BankTransaction();
        // Values from the request's own HUAWEI_ITEM come first, and the product fields set by
        // verifyPurchase are the fallback.
        transaction.setTransactionId(item != null ? (String) item.get("orderId") : product.transactionId);
        transaction.setRawPurchaseResult(item != null ? (String) item.get("purchaseData") : product.transactionReceipt);
        Object purchaseTime = item != null ? item.get("originalPurchaseTime") : null;
        if (purchaseTime instanceof Number) {
            transaction.setOriginalPurchaseTime(((Number) purchaseTime).longValue());
        }
        // Data from the server's validation result is merged into the transaction here.
        BillingUtils.mergeTransactionData(transaction, result);
        // The payload stored at buy time wins over the one carried in the purchase data.
        String payload = payloadStorage.getPayload(sku).orElse(product.developerPayload);
        final BankPurchaseResult purchaseResult = new BankPurchaseResult(sku, product, transaction, payload);
        MRGSPayLog.instance().clear();
        // Clearing the pending product ends this purchase, so a later payment-screen answer has no
        // product to name.
        pendingProduct = Optional.empty();

        String purchaseToken = item != null ? (String) item.get("purchaseToken") : product.purchaseToken;
        // Only consumables are consumed, and only after the server accepted them, so a rejected
        // purchase stays owned and can return in a restore. The consume isn't awaited: a failure
        // is only logged, and the delegate hears of success regardless.
        if ("cons".equals(product.type) && purchaseToken != null) {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(purchaseToken);
            iapClient.consumeOwnedPurchase(req)
                    .addOnFailureListener(e -> MRGSLog.error("MRGSHuaweiBilling consumeOwnedPurchase failed: " + e));
        }
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            // This answer counts toward a running restore only after the delegate is told.
            finishRestored();
        });
    }

    /**
     * The server rejected the purchase or wasn't reached (then the sku is null and the request's
     * own sq names it).
     */
    @Override
    public void requestFail(int code, String message, String sku, MRGSMap params) {
        String productSku = skuOf(sku, params);
        BillingProduct product = productSku == null ? null : products.get(productSku);
        // A known sku is released from pending. Otherwise, as in requestSuccess, every pending sku
        // is cleared.
        if (product != null) {
            pendingSkus.remove(productSku);
        } else {
            pendingSkus.clear();
        }
        failPurchase(MRGSBillingError.MRGSBillingError(code, message), product);
    }

    private static String skuOf(String sku, MRGSMap params) {
        // An empty sku counts as missing. For example, an empty sku with sq gems gives gems, and
        // with no params the empty sku is returned as it is.
        if (MRGSStringUtils.isNotEmpty(sku) || params == null) {
            return sku;
        }
        return params.getFromPath("GET", "sq");
    }

    private void failPurchase(MRGSError error, BillingProduct product) {
        MRGSLog.error("MRGSHuaweiBilling purchase failed: " + error.getErrorText());
        // Each failure is logged locally, and the pay log is sent to the server with the error
        // text.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        String sku = product != null ? product.sku : "";
        String payload = payloadStorage.getPayload(product != null ? product.sku : null).orElse("");
        // Even a failure carries a transaction mapped from the product.
        final BankPurchaseResult result = new BankPurchaseResult(sku, product,
                BankTransactionMapper.toBankTransaction(product), error, payload);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Each failure also counts as one answer of a running restore, so a restore with a
            // failing purchase still completes.
            finishRestored();
        });
    }

    private void notifyProductsError(MRGSError error) {
        BillingMetrics.logProductsLoadingFailedEvent();
        final BankProductsResponse response = BankProductsResponse.newInstance(error);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private static MRGSError toError(Exception e, String message) {
        // HMS API errors keep their status code, and any other exception is reported with -1.
        int code = e instanceof IapApiException ? ((IapApiException) e).getStatusCode() : -1;
        return MRGSBillingError.huawei(code, message + ": " + e.getMessage());
    }

    private static int priceType(String type) {
        // These are the type strings from a products request. Anything other than cons or subs,
        // null included, counts as non-consumable.
        if ("cons".equals(type)) {
            return PRICE_TYPE_CONSUMABLE;
        }
        return "subs".equals(type) ? PRICE_TYPE_SUBSCRIPTION : PRICE_TYPE_NON_CONSUMABLE;
    }
}
