/*
 * Implements the my.games store backend of the billing API: products are loaded through a
 * ProductsLoader into a SKU-keyed cache, and purchases are validated, filled in with user, device
 * and app data and handed to MyGamesBillingBase. The store client reports results back to
 * onPurchasesUpdated, which splits them by response code. For successes it walks each purchase
 * item by state on a background thread. Shared state links the two paths: a purchase can only
 * start for a SKU already in the products cache, the last started request is kept to describe
 * cancels and failures, and the developer payload is stored per SKU so later results can carry it.
 * Restore, promo codes and subscription management only log that they are unsupported.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.BillingMarker;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.PurchaseOrder;
import games.my.mrgs.billing.internal.SkuQuery;
import games.my.mrgs.billing.internal.mygames.BillingResult;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingBase;
import games.my.mrgs.billing.internal.mygames.MyGamesProductItem;
import games.my.mrgs.billing.internal.mygames.MyGamesPurchaseItem;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Billing backend for the my.games store. Purchases are started through MyGamesBillingBase, and
 * results come back through onPurchasesUpdated. Every outcome reaches the delegate on
 * the UI thread.
 */
public final class MyGamesBillingService extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {

    /**
     * Store client built in the constructor with this service as its listener; product fetches and
     * purchase launches both go through it.
     */
    private final MyGamesBillingBase myGamesBilling;
    private final String appsFlyerId;
    /**
     * Last request passed to startPurchase, set before any validation and replaced by each new
     * purchase. onPurchasesUpdated reads it to name the product and payload in cancel and error
     * results; it is not cleared after a result.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    /**
     * Title from the last successful product load, written by ProductsLoader and copied into each
     * PurchaseOrder.
     */
    private String storeTitle;
    /**
     * Read inside each posted runnable when it runs, so a result goes to whichever delegate is set
     * at that moment, and is dropped if none is set.
     */
    private MRGSBillingDelegate delegate;
    /**
     * Cache of loaded products keyed by SKU. Only addProduct writes it, so every value is a
     * MyGamesProduct, which keeps the casts in startPurchase and handlePurchases valid; loading a
     * SKU again replaces its entry.
     */
    private final ConcurrentHashMap<String, MyGamesProduct> products = new ConcurrentHashMap<>();
    /**
     * Developer payload per SKU, written when a purchase passes validation and read back for
     * pending, purchased and failed results; a newer purchase of the same SKU replaces the older
     * payload.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Needs MRGService to be set up first, since it casts the singleton to MRGServiceImpl to get
     * the host and the AppsFlyer id.
     */
    MyGamesBillingService() {
        MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
        Context context = MRGService.getAppContext();
        MRGSHost host = impl.getHost();

        RestClient client = TransferManager.getClient();
        appsFlyerId = impl.getAppsFlyerId();
        // The service registers itself as the listener, so purchase updates from the client land
        // in onPurchasesUpdated.
        myGamesBilling = MyGamesBillingBase.builder(context)
                .setRestClient(client)
                .setHost(host)
                .setListener(this)
                .build();
        // Subscribes to purchase updates only after the client is built with its listener, so
        // every update has somewhere to go.
        myGamesBilling.registerPurchaseUpdates();
    }

    /**
     * Answers available at once without any check of the store.
     */
    @Override
    public final void isBillingAvailable(Context context, final MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public final String getBillingName() {
        return "my-games";
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public final void autoRestoreTransactions(boolean isAutoRestore) {
        MRGSLog.d("MRGSMyGamesBilling#autoRestoreTransactions is not supported.");
    }

    @Override
    public final void restoreTransaction() {
        MRGSLog.d("MRGSMyGamesBilling#restoreTransaction is not supported.");
    }

    @Override
    public final void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSMyGamesBilling#redeemPromoCode is not supported.");
    }

    @Override
    public final boolean isBillingAvailable(Context context) {
        return true;
    }

    /**
     * Loads the requested SKUs, caches them and answers the delegate with the found products plus
     * the requested SKUs the store did not return.
     */
    @Override
    public final void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        BillingDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnostic.loadProducts();

        // An empty request fails with InvalidProductIdentifier before any network call.
        if (productsRequest == null || productsRequest.isEmpty()) {
            String errorText = "productsRequest with empty products";
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorText);
            notifyProductsError(BankProductsResponse.newInstance(error));
            return;
        }

        ProductsLoader loader = new ProductsLoader(myGamesBilling, productsRequest);
        loader.collect(new Collector.ResultCallback<List<MyGamesProduct>>() {
            @Override
            public void onSuccess(List<MyGamesProduct> result) {
                // Products are cached before the delegate is told, so a purchase started from the
                // response callback finds them.
                for (MyGamesProduct product : result) {
                    addProduct(MyGamesBillingService.this, product);
                }
                // Example: a request for a, b and c that loads a and c gives missing [b]. A SKU
                // requested twice and not loaded appears twice.
                List<String> missingProducts = new LinkedList<>();
                Set<String> loaded = new HashSet<>();
                for (MyGamesProduct product : result) {
                    loaded.add(product.getSku());
                }
                for (MRGSPair<String, String> product : productsRequest.getItems()) {
                    if (!loaded.contains(product.first)) {
                        missingProducts.add(product.first);
                    }
                }
                notifyProductsResponse(BankProductsResponse.newInstance(result, missingProducts));
            }

            @Override
            public void onFailed(MRGSError error) {
                notifyProductsError(BankProductsResponse.newInstance(error));
            }
        });
    }

    @Override
    public final void buyItem(String productId) {
        MRGSLog.function();
        // An empty payload passes the 255-byte check and is stored as this SKU's payload.
        buyItem(productId, "");
    }

    @Override
    public final void buyItem(String productId, String developerPayload) {
        MRGSLog.function();

        // A null SKU fails at once with no product attached, so the failed result carries an empty
        // SKU.
        if (productId == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            reportPurchaseError(error, null);
            return;
        }

        // Wraps SKU and payload into a request so every overload goes through startPurchase.
        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload);
        startPurchase(purchaseRequest);
    }

    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null");
            reportPurchaseError(error, null);
            return;
        }
        startPurchase(request);
    }

    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so the caller's list does not change as later loads update the cache.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String sku) {
        // The null check is needed because ConcurrentHashMap throws on a null key.
        if (sku != null) {
            return products.get(sku);
        }
        return null;
    }

    /**
     * Receives the store client's results. Code 0 with a list means purchases arrived, 1 means the
     * user cancelled, and any other code, or 0 with a null list, is a failure reported against the
     * pending request's product.
     */
    @Override
    public final void onPurchasesUpdated(BillingResult result, List<MyGamesPurchaseItem> purchases) {
        MRGSLog.function();

        if (result.getResponseCode() == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchases(purchases);
        } else if (result.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            MRGSLog.function();
            // Without a pending request the SKU is empty and the payload falls back to an empty
            // string.
            String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            MRGSBillingProduct product = getProductInfo(productId);
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional<String> extraData = pendingRequest.isPresent() ? pendingRequest.get().getDeveloperPayload() : Optional.of("");
            // Also covers a request whose payload Optional is itself null.
            if (extraData == null || !extraData.isPresent()) {
                extraData = Optional.of("");
            }
            notifyCancelledPurchase(new BankPurchaseResult(productId, product, error, extraData.get()));
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = result.getMessage();
            // Prefers the client's message; an empty one falls back to the code, so code 5 with no
            // message gives "onPurchasesUpdated with responseCode: 5".
            final String errText = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? "onPurchasesUpdated with debugMessage: " + debugMessage
                    : "onPurchasesUpdated with responseCode: " + result.getResponseCode();
            int error = result.getResponseCode();
            MRGSLog.function();
            MRGSLog.error("proceedPurchasesError: " + errText);
            String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            MRGSBillingProduct product = getProductInfo(productId);
            // The client's response code is kept as the error code of the reported error.
            reportPurchaseError(MRGSBillingError.MyGamesBillingError(error, errText), product);
        }
    }

    private void processPurchases(List<MyGamesPurchaseItem> purchases) {
        MRGSLog.function();

        // Copies the list before the background thread takes it, so later changes to the client's
        // list do not reach the loop.
        final LinkedList<MyGamesPurchaseItem> items = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                handlePurchases(items);
            }
        });
    }

    /**
     * Runs on a background thread and gives each item at most one callback by state: 2 is pending,
     * 1 purchased, 0 an error. Any other state value matches no case and notifies nothing.
     */
    private void handlePurchases(LinkedList<MyGamesPurchaseItem> purchases) {
        for (final MyGamesPurchaseItem item : purchases) {
            MRGSLog.function();

            switch (item.getState()) {
                // pending
                case 2: {
                    BankTransaction transaction = new BankTransaction();
                    transaction.setTransactionId(item.getTransactionId());
                    transaction.setRawPurchaseResult(item.getRawPurchaseResult());
                    MRGSBillingProduct product = getProductInfo(item.getProductId());
                    // A pending purchase for an uncached SKU is still reported, with a bare
                    // product built from the SKU.
                    if (product == null) {
                        product = new BillingProduct(item.getProductId());
                    }
                    // The payload is the one stored at launch for this SKU, or empty if none was
                    // stored.
                    String payload = payloadStorage.getPayload(item.getProductId()).orElse("");
                    BankPurchaseResult result = new BankPurchaseResult(item.getProductId(),
                            product, transaction, payload);
                    notifyPendingPurchase(result);
                    break;
                }
                // purchased
                case 1: {
                    MRGSLog.function();
                    // The cast holds because only MyGamesProduct instances enter the cache.
                    MyGamesProduct productInfo = (MyGamesProduct) getProductInfo(item.getProductId());

                    if (productInfo != null) {

                        String productDetails = productInfo.getDetails().getRawDetails();
                        String purchaseData = item.getRawPurchaseResult();
                        String payload = payloadStorage.getPayload(item.getProductId()).orElse("");

                        MRGSLog.function();
                        MRGSLog.d("productInfo = " + productDetails);
                        MRGSLog.d("purchaseData = " + purchaseData);
                        MRGSLog.d("payload = " + payload);

                        BankTransaction transaction = new BankTransaction();
                        transaction.setTransactionId(item.getTransactionId());
                        transaction.setRawPurchaseResult(item.getRawPurchaseResult());
                        // Writes the transaction onto the cached product itself, so later
                        // getProductInfo calls for this SKU return the latest purchase's
                        // transaction id and raw data.
                        productInfo.transactionId = transaction.getTransactionId();
                        productInfo.rawPurchaseInfo = transaction.getRawPurchaseResult();

                        BankPurchaseResult result = new BankPurchaseResult(productInfo.getSku(),
                                productInfo, transaction, payload);
                        notifySuccessfulPurchase(Optional.of(result));
                    } else {
                        MRGSError error = MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null");
                        MRGSBillingProduct product = getProductInfo(item.getProductId());
                        reportPurchaseError(error, product);
                    }
                    break;
                }
                // unspecified state
                case 0: {
                    MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
                    MRGSBillingProduct product = getProductInfo(item.getProductId());
                    reportPurchaseError(error, product);
                    break;
                }
            }
        }
    }

    /**
     * Validates a purchase in a fixed order and stops at the first failure: the SKU must be
     * cached, an activity must be current, a user must be known and the payload must fit in 255
     * bytes. Only after all four pass is the payload stored, the purchasing metric logged and the
     * device id requested; the purchase is launched from that callback.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        BillingDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnostic.buyProduct();

        // Set first, so a later cancel or error from the client describes this request.
        pendingRequest = Optional.of(request);
        MyGamesProduct product = (MyGamesProduct) getProductInfo(request.getProductId());

        if (product == null) {
            String errorText = "Invalid SKU: " + request.getProductId();
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorText);
            // An uncached SKU is reported with a bare product built from the SKU, so the delegate
            // still sees which SKU failed.
            reportPurchaseError(error, new BillingProduct(request.getProductId()));
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null");
            reportPurchaseError(error, product);
            return;
        }

        MRGSUsers impl = MRGSUsers.getInstance();
        Optional<String> userIdOptional = impl.getCurrentUserIdOptional();

        if (!userIdOptional.isPresent()) {
            MRGSError error = MRGSBillingError.unknownUser();
            reportPurchaseError(error, product);
            return;
        }

        String payload = request.getDeveloperPayload().orElse(null);
        // Counts bytes in the platform default charset, which is UTF-8 on Android, not characters:
        // 255 ASCII letters pass, but 128 two-byte letters make 256 bytes and fail. A null payload
        // skips the check.
        if (payload != null && payload.getBytes().length > 255) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            reportPurchaseError(error, product);
            return;
        }

        // Stored only after validation, so a rejected purchase leaves any earlier payload for this
        // SKU in place.
        payloadStorage.putPayload(request.getProductId(), payload);
        BillingMetrics.logPurchasingEvent();

        // The device id arrives through a callback, and the purchase is launched only once it is
        // there.
        MRGSDevice.getInstance().getOpenUDID(openUdid ->
                launchPurchase(product, userIdOptional, payload, request, activity, openUdid));

    }

    /**
     * Logs the failure locally and to the server, then posts a failed result with the product's
     * SKU and its stored payload; with a null product the SKU is empty, and the payload is empty
     * when none is stored.
     */
    private void reportPurchaseError(MRGSError error, MRGSBillingProduct product) {

        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = product != null ? product.getSku() : "";
        Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);

        MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(sku, product, error, payload.orElse(""));
        notifyFailedPurchase(result);
    }

    private void notifyFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceiveFailedPurchase(result);
                }
            }
        });
    }

    /**
     * Returns without posting anything when the Optional is empty.
     */
    private void notifySuccessfulPurchase(final Optional<BankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceiveSuccessfulPurchase(result.get());
                }
            }
        });
    }

    private void notifyPendingPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceivePendingPurchase(result);
                }
            }
        });
    }

    private void notifyCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    private void notifyProductsResponse(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceiveProductsResponse(response);
                }
            }
        });
    }

    private void notifyProductsError(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSBillingDelegate delegate = MyGamesBillingService.this.delegate;
                if (delegate != null) {
                    delegate.onReceiveProductsError(response);
                }
            }
        });
    }

    /**
     * Builds the PurchaseOrder from the cached product details, the app, user, device and locale
     * data and the request's promo code, then hands it to the client with the activity.
     * userIdOptional.get() does not throw here because startPurchase checked that it is present.
     */
    private void launchPurchase(MyGamesProduct product, Optional<String> userIdOptional, String payload, MRGSBillingEntities.MRGSBankPurchaseRequest request, Activity activity, String openUdid) {
        // The my.games token is taken from the authentication module when it is present.
        String mygamesToken = null;
        try {
            // The authentication module is looked up by class name, so billing runs without it.
            // The provider's get() is read as a list of maps, and the first entry whose "network"
            // is "mygames" supplies the token. Any exception in this lookup is swallowed, and the
            // order is then built with a null token.
            if (MRGSReflection.isClassExists("games.my.mrgs.authentication.internal.CredentialsProvider")) {
                Provider credentialsProvider = (Provider) MRGSReflection
                        .createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider")
                        .getOriginalInstance();
                if (credentialsProvider != null) {
                    for (Object entry : (List) credentialsProvider.get()) {
                        Map credentials = (Map) entry;
                        if ("mygames".equals((String) credentials.get("network"))) {
                            mygamesToken = (String) credentials.get("token");
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // The storeTitle stays null until a products load succeeds.
        PurchaseOrder order = PurchaseOrder.builder()
                .setProduct(product.getDetails())
                .setAppId(MRGSApplication.getInstance().getAppId())
                .setUserId(userIdOptional.get())
                .setDeveloperPayload(payload)
                .setMyGamesAuthToken(mygamesToken)
                .setDeviceId(openUdid)
                .setCountry(MRGSDevice.getInstance().getCountry())
                .setLanguage(MRGSDevice.getInstance().getLanguage())
                .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                .setStoreTitle(storeTitle)
                .setAppsflyerId(appsFlyerId)
                .setPromoCode(request.getPromoCode())
                .build();

        myGamesBilling.launchPurchase(activity, order);
    }

    /**
     * Static so the loader's callback can write into the given service's cache; a SKU already
     * present is replaced.
     */
    static void addProduct(MyGamesBillingService service, MyGamesProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        service.products.put(product.getSku(), product);
        MRGSLog.d("size: " + service.products.size());
    }

    /**
     * Receives the products that the client loaded for a BillingMarker.
     */
    public interface SkuDetailsListener {
        void handleSkuDetails(BillingResult result, String storeTitle, ArrayList<MyGamesProductItem> skuDetails);
    }

    /**
     * Turns a products request into one batch of all its SKUs, fetches it through the client and
     * delivers the built MyGamesProduct list to one callback. It remembers each SKU's requested
     * type so the type can be set on the loaded product.
     */
    public final class ProductsLoader implements Collector<List<MyGamesProduct>>, BillingMarker, SkuDetailsListener {
        private final MyGamesBillingBase client;
        /**
         * Requested type per SKU; for a SKU listed twice, the later type wins.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();
        private final ArrayList<MyGamesProduct> products;
        /**
         * Holds at most one batch, since the constructor puts every SKU into a single list.
         */
        private final LinkedList<List<String>> pendingBatches = new LinkedList<>();
        private Collector.ResultCallback<List<MyGamesProduct>> callback;


        ProductsLoader(MyGamesBillingBase client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.client = client;
            this.products = new ArrayList<>(request.getItems().size());

            List<String> actualBatch = new ArrayList<>();
            for (MRGSPair<String, String> pair : request.getItems()) {
                skuTypes.put(pair.first, pair.second);
                actualBatch.add(pair.first);
            }

            if (actualBatch.size() > 0) {
                pendingBatches.add(actualBatch);
            }
        }

        @Override
        public final void collect(Collector.ResultCallback<List<MyGamesProduct>> callback) {
            this.callback = callback;
            // With no batch left it succeeds at once with the products gathered so far, an empty
            // list when the request had no items.
            List<String> batch = pendingBatches.poll();

            if (batch != null) {
                SkuQuery query = SkuQuery.builder()
                        .setSkus(batch)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                // The client answers through handleSkuDetails, which completes the callback
                // directly.
                client.fetchProducts(query, this);
            } else {
                callback.onSuccess(products);
            }
        }

        /**
         * Called back by the client once fetchProducts finishes. Only code 0 counts as success. A
         * null detail list still succeeds, with no products.
         */
        @Override
        public final void handleSkuDetails(BillingResult result, String storeTitle, ArrayList<MyGamesProductItem> skuDetails) {
            if (result.getResponseCode() == 0) {
                if (skuDetails != null) {
                    for (MyGamesProductItem item : skuDetails) {
                        MyGamesProduct mgsProduct = MyGamesProduct.fromDetails(item);
                        // Gives a null type for a SKU the store returned but the request did not
                        // list.
                        mgsProduct.type = skuTypes.get(item.getSku());
                        this.products.add(mgsProduct);
                    }
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + storeTitle + " products - " + skuDetails);
                // Stores the title on the outer service for later PurchaseOrders.
                MyGamesBillingService.this.storeTitle = storeTitle;
                callback.onSuccess(this.products);
            } else {
                String errText = "Error loading skuDetails. Response code: " + result.getResponseCode();
                MRGSLog.error(errText);
                // The client's code is replaced by 1 in the reported error and survives only in
                // the text.
                callback.onFailed(MRGSBillingError.MyGamesBillingError(1, errText));
            }
        }
    }
}
