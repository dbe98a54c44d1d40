/*
 * Connects the Samsung in-app purchase helper to the MRGSBilling contract: it loads the product
 * catalogue, starts payments, lists owned purchases for restore, and reports outcomes to an
 * optional delegate. Loaded products live in a map keyed by SKU. A purchased or restored item is
 * written into its product and held as the single pending product. It is then queued to the server
 * for receipt checking through the transfer manager's sending buffer. Server answers come back
 * through requestSuccess and requestFail, which post handleSuccess or handleFailure to the UI
 * thread. Purchases and restores act only on SKUs already in the map, so products must be loaded
 * first.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.RequestCallback;
import games.my.mrgs.billing.internal.SamsungOperationModes;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own listener for every helper request, so each helper answer arrives in one of the
 * on... methods below, and as the RequestCallback for server receipt checks.
 */
final class SamsungBilling extends MRGSBilling
        implements OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener,
        RequestCallback {

    /**
     * Created once in the constructor with its operation mode set; every store request in this
     * class goes through it.
     */
    IapHelper iapHelper;
    /**
     * Empty until setDelegate is called; while empty, every result is built and then dropped.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Raw TreeMap from SKU to BillingProduct, so lookups and getLoadedProducts are in SKU order.
     * It is replaced in full by each successful product load, and purchase and restore data are
     * written into its entries.
     */
    TreeMap products = new TreeMap();

    private boolean autoRestoreEnabled;
    /**
     * The one product whose purchase or restore is in flight. It is set by startPurchase,
     * onGetOwnedProducts and onPayment, and emptied by handleSuccess after consumption.
     */
    private Optional<BillingProduct> pendingProduct = Optional.empty();
    /**
     * SKUs sent for server checking and not yet answered; verifyOnServer refuses a SKU already
     * here, so one SKU is never in flight twice.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Holds the developer payload per SKU from startPurchase until onPayment copies it onto the
     * product.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /** Owned purchases of the current restore sent to the server and not yet answered. */
    private final AtomicInteger restoring = new AtomicInteger();

    @Override
    public String getBillingName() {
        return "samsung";
    }

    SamsungBilling(MRGSSamsungBillingParams billingParams) {
        MRGSLog.d("MRGSSamsungBilling init with: " + billingParams);
        // Without params or an enabled config the store runs in production mode, as the config's
        // default mode does.
        if (billingParams == null) {
            billingParams = MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.PRODUCTION);
        }
        // A null mode fails here instead of reaching the helper.
        Preconditions.checkNotNull(billingParams.getOperationMode(),
                "SamsungBillingParams#OperationMode cannot be null.");
        // The helper comes from the application context, and its mode is set once, so every later
        // request runs in that mode.
        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(SamsungOperationModes.toSamsungMode(billingParams.getOperationMode()));
    }

    @Override
    public void autoRestoreTransactions(boolean isAutomaticRestore) {
        // Only stored here; onGetProducts reads it and starts a restore after each successful
        // product load when it is set.
        autoRestoreEnabled = isAutomaticRestore;
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        // A SKU that was never loaded is rejected with InvalidProductIdentifier before any request
        // is built; a null payload becomes an empty string.
        if (products.get(productId) != null) {
            if (developerPayload == null) {
                developerPayload = "";
            }
            startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
            return;
        }

        requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + productId, "", null);
    }

    @Override
    public void buyItem(String productId) {
        buyItem(productId, "");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request fails through requestFail, so the delegate still hears of it as a failed
        // purchase on the UI thread.
        if (request == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        startPurchase(request);
    }

    /**
     * Checks run in order (known SKU, known user, payload size); the first that fails reports
     * through requestFail and no payment starts.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        String productId = request.getProductId();
        BillingProduct item = (BillingProduct) products.get(productId);
        if (item == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId(), "", null);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.PurchasesAreUnavailableForUser,
                    "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse("");
        // The limit counts bytes in UTF-8, Android's default charset, not characters: 100 Cyrillic
        // letters make 200 bytes and pass, while 128 make 256 and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)",
                    request.getProductId(), null);
            return;
        }

        // Both are set before the payment starts so onPayment can find them; a second purchase
        // started before the first answers replaces the pending product.
        pendingProduct = Optional.of(item);
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        // Runs on the UI thread; the helper answers in onPayment on this object.
        MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(request.getProductId(),
                developerPayload == null ? "" : developerPayload, false, this));
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list of the map's values in SKU order.
        return new ArrayList(products.values());

    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Null for an unknown SKU or before products are loaded.
        return (MRGSBillingProduct) products.get(productId);
    }

    @Override
    public void isBillingAvailable(Context context,
            MRGSBillingAvailableCallback callback) {
        // With a null callback nothing is checked or called.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Availability rests only on the helper's package check; any non-zero result counts as
        // unavailable.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> items) {
        // Consumption only logs: a null or failed result is dropped, and on success each consumed
        // item is written to the debug log.
        if (errorVo == null) {
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }

        for (ConsumeVo element : items) {
            MRGSLog.d("Samsung billing Consumed item " + element.dump());
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> items) {
        // A null result returns without any delegate callback.
        if (errorVo == null) {
            return;
        }

        // An error ends the restore: there is no owned list to walk.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(
                    "Error " + errorVo.getErrorString() + " onGetOwnedProducts. " + errorVo.getErrorCode());
            notifyRestoreCompleted();
            return;
        }

        for (OwnedProductVo ownedProductVo : items) {
            // Only consumable entries of type "item" are restored; subscriptions and
            // non-consumable items are skipped.
            if (!ownedProductVo.getType().equals("item") || !ownedProductVo.getIsConsumable()) {
                continue;
            }

            String productId = ownedProductVo.getItemId();
            BillingProduct product = (BillingProduct) products.get(productId);
            // The store's ids and payload are copied onto the loaded product, and each restored
            // product in turn becomes the pending one, so after the loop it holds the last one
            // sent.
            if (product != null) {
                product.transactionReceipt = ownedProductVo.getPurchaseId();
                product.transactionId = ownedProductVo.getPaymentId();
                product.developerPayload = ownedProductVo.getPassThroughParam();
                pendingProduct = Optional.of(product);
            } else {
                MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " +
                        ownedProductVo.getItemId());
                continue;
            }

            String transactionId = ownedProductVo.getPaymentId();
            String receipt = ownedProductVo.getPurchaseId();
            String purchaseDate = ownedProductVo.getPurchaseDate();
            // Parsed in the device's default time zone; a null or malformed date leaves the time
            // at 0 rather than failing the restore.
            long originalPurchaseTime = 0;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                originalPurchaseTime = format.parse(purchaseDate).getTime();
            } catch (Exception ignored) {
            }
            // verifyOnServer returns false when the SKU already awaits an answer, so only items
            // actually sent are counted. Example: three owned items, one SKU already pending,
            // gives a count of 2; two server answers bring it back to 0 and complete the restore.
            if (verifyOnServer(product, transactionId, receipt, null, originalPurchaseTime)) {
                restoring.incrementAndGet();
            }
        }
        // When nothing was sent, because the list is empty or every entry was skipped, the restore
        // completes at once.
        if (restoring.get() == 0) {
            notifyRestoreCompleted();
        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> items) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);

        // A null result is reported as UnknownError, since there is no store code to pass on.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError,
                    "Unknown error loading products info from Samsung Store");

            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(
                    "Error " + errorVo.getErrorString() + " loading products info from Samsung Store. " +
                            errorVo.getErrorCode());
            // The store's code and text are carried into the error handed to the delegate.
            MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
            return;
        }

        ArrayList availableProducts = new ArrayList(items.size());
        // The map is cleared only after a successful answer, so a failed load keeps the previous
        // catalogue.
        products.clear();
        for (ProductVo product : items) {

            BillingProduct billingProduct = new BillingProduct();
            billingProduct.sku = product.getItemId();
            billingProduct.title = product.getItemName();
            billingProduct.description = product.getItemDesc();
            billingProduct.price = product.getItemPriceString();
            billingProduct.currency = product.getCurrencyCode();
            // The decimal price is scaled to micros and rounded: 0.99 becomes 990000.0, stored as
            // "990000"; verifyOnServer turns it back into 0.99.
            billingProduct.priceMicros = String.valueOf(Math.round(product.getItemPrice().doubleValue() * 1e6));
            // Any type other than "subscription" is treated as consumable.
            billingProduct.type = product.getType().equals("subscription") ? "subs" : "cons";
            products.put(billingProduct.sku, billingProduct);
            availableProducts.add(billingProduct);
        }

        if (delegate.isPresent()) {
            BankProductsResponse response = BankProductsResponse.newInstance(availableProducts,
                    Collections.emptyList());
            delegate.get().onReceiveProductsResponse(response);
        }

        // The restore starts only after the map is rebuilt, so owned items can find their
        // products.
        if (autoRestoreEnabled) {
            restoreTransaction();
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Error code 1: the user cancelled the payment
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            // The result carries whatever transaction fields are currently stored on the pending
            // product, with an error code of 0.
            BillingProduct billingProduct = pendingProduct.get();
            MRGSLog.function();
            if (billingProduct != null) {
                BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(billingProduct.transactionId);
                transaction.setRawPurchaseResult(billingProduct.transactionReceipt);
                BankPurchaseResult result = new BankPurchaseResult(
                        billingProduct.getSku(), billingProduct, transaction,
                        billingProduct.developerPayload
                );
                result.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
                notifyCancelled(result);
            } else {
                MRGSError error = MRGSBillingError.MRGSBillingError(0,
                        "User canceled purchase but purchase item is empty");
                notifyCancelled(new BankPurchaseResult("", null, error, ""));
            }
            return;
        }

        // Each failure branch below reports onReceiveFailedPurchase with the pending product's
        // SKU, or an empty SKU when none is pending, and an error code of 0.
        if (errorVo == null && purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String productId = "";
                if (pendingProduct.isPresent()) {
                    productId = pendingProduct.get().getSku();
                }
                BankPurchaseResult result = new BankPurchaseResult(productId, pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        if (errorVo != null && errorVo.getErrorCode() != 0) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Error " + errorVo.getErrorString() + " loading products info from Samsung Store. " +
                            errorVo.getErrorCode());
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String productId = "";
                if (pendingProduct.isPresent()) {
                    productId = pendingProduct.get().getSku();
                }
                BankPurchaseResult result = new BankPurchaseResult(productId, pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        if (purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String productId = "";
                if (pendingProduct.isPresent()) {
                    productId = pendingProduct.get().getSku();
                }
                BankPurchaseResult result = new BankPurchaseResult(productId, pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // With no product pending, the map is searched by the store's purchase id; a product found
        // there gets the payment and purchase ids and becomes pending.
        if (!pendingProduct.isPresent()) {
            String productId = purchaseVo.getPurchaseId();

            BillingProduct billingProduct = (BillingProduct) products.get(productId);
            if (billingProduct == null) {
                MRGSError error = MRGSBillingError.MRGSBillingError(0, "Samsung onPayment item is null");

                if (delegate.isPresent()) {
                    String ppId = "";
                    if (pendingProduct.isPresent()) {
                        ppId = pendingProduct.get().getSku();
                    }
                    BankPurchaseResult result = new BankPurchaseResult(ppId, pendingProduct.get(), error, "");
                    delegate.get().onReceiveFailedPurchase(result);
                }
                return;
            }

            billingProduct.transactionId = purchaseVo.getPaymentId();
            billingProduct.transactionReceipt = purchaseVo.getPurchaseId();
            pendingProduct = Optional.of(billingProduct);
        }

        // The payload saved by startPurchase under this SKU replaces the product's payload when
        // one is stored.
        Optional<String> storedPayload = payloadStorage.getPayload(pendingProduct.get().sku);
        if (storedPayload.isPresent()) {
            pendingProduct.get().developerPayload = storedPayload.get();
        }

        BillingProduct billingProduct = pendingProduct.get();
        String paymentId = purchaseVo.getPaymentId();
        // A missing payment id or purchase id fails through requestFail with code 3 and the SKU,
        // which also runs handleFailure and finishRestored.
        if (MRGSStringUtils.isEmpty(paymentId)) {
            requestFail(
                    3,
                    "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'",
                    billingProduct.sku, null);
            return;
        }
        String purchaseId = purchaseVo.getPurchaseId();
        if (MRGSStringUtils.isEmpty(purchaseId)) {
            requestFail(
                    3,
                    "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'",
                    billingProduct.sku, null);
            return;
        }
        // The verify URL is forwarded only from this path; the restore path passes null, so no
        // verifyUrl is posted then.
        String verifyUrl = purchaseVo.getVerifyUrl();
        String rawPurchaseDate = purchaseVo.getPurchaseDate();
        long originalPurchaseTime = 0;
        try {
            originalPurchaseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                    rawPurchaseDate).getTime();
        } catch (Exception ignored) {
        }

        // The return value is ignored: if the SKU already awaits a server answer, nothing is sent
        // for this payment.
        verifyOnServer(billingProduct, paymentId, purchaseId, verifyUrl, originalPurchaseTime);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    @Override
    public void requestFail(int code, String message, String identifier, MRGSMap params) {
        // Serves both as the server callback and for local validation errors; either way
        // handleFailure runs on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> handleFailure(identifier, message, code));
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // The product list arrives in onGetProducts.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // Get the list of available products
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void requestSuccess(ValidationResult validationResult, MRGSMap invoke) {
        // The server's answer is handled on the UI thread, like every delegate callback in this
        // class.
        MRGSThreadUtil.runOnUiThread(() -> handleSuccess(validationResult, invoke));
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        // The owned list arrives in onGetOwnedProducts, which sends each restorable item for
        // checking.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Get the list of owned products
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Passing null clears the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    private void handleSuccess(ValidationResult validationResult, MRGSMap sendingParams) {
        // The id from the server's answer is used as the SKU key into the product map.
        String sqOrProductId = validationResult.getSqOrProductId();
        MRGSPayLog.log("MRGSSamsungBilling", "request success for item: " + sqOrProductId);

        BillingProduct billingProduct = null;
        billingProduct = (BillingProduct) products.get(sqOrProductId);
        // A known SKU frees only that entry; an unknown id clears every pending SKU so none stays
        // blocked.
        if (billingProduct != null) {
            pendingSkus.remove(billingProduct.getSku());
        } else {
            pendingSkus.clear();
        }

        if (delegate.isPresent()) {

            BankTransaction transaction = new BankTransaction();
            // Transaction ids come from the pending product, or are empty when none is pending.
            transaction.setTransactionId(pendingProduct.isPresent() ? pendingProduct.get().transactionId : "");
            transaction.setRawPurchaseResult(
                    pendingProduct.isPresent() ? pendingProduct.get().transactionReceipt : "");
            long originalPurchaseTime = 0;
            try {
                // Reads back the time verifyOnServer stored under SENDING_PARAMS / SAMSUNG_ITEM; a
                // missing entry or any other failure leaves 0.
                originalPurchaseTime = (Long) sendingParams.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM",
                        "originalPurchaseTime");
            } catch (Exception ignored) {

            }
            transaction.setOriginalPurchaseTime(originalPurchaseTime);
            // Data from the server's validation result is merged into the transaction before it
            // reaches the delegate.
            BillingUtils.mergeTransactionData(transaction, validationResult);
            BankPurchaseResult result = new BankPurchaseResult(sqOrProductId, billingProduct, transaction,
                    billingProduct.developerPayload);

            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        // Counts one restored answer; outside a restore the counter is 0 and nothing happens.
        finishRestored();

        MRGSPayLog.instance().clear();
        // The store purchase is consumed by its purchase id, held as the receipt, and the pending
        // product is cleared for the next purchase; the outcome arrives in
        // onConsumePurchasedItems.
        if (pendingProduct.isPresent()) {
            iapHelper.consumePurchasedItems(pendingProduct.get().transactionReceipt, this);
            pendingProduct = Optional.empty();
        }
    }

    private void handleFailure(String sqOrProductId, String message, int errCode) {
        MRGSPayLog.log("MRGSSamsungBilling", "request fail for item: " + sqOrProductId);

        BillingProduct billingProduct;
        // TreeMap.get(null) throws NullPointerException, so a null id lands in the catch and, like
        // an unknown id, gets a blank product and clears every pending SKU.
        try {
            billingProduct = (BillingProduct) products.get(sqOrProductId);
            if (billingProduct != null) {
                pendingSkus.remove(billingProduct.getSku());
            } else {
                billingProduct = new BillingProduct();
                pendingSkus.clear();
            }
        } catch (NullPointerException e) {
            billingProduct = new BillingProduct();
            pendingSkus.clear();
        }

        // The failure message is sent to the server along with the collected pay log.
        MRGSPayLog.instance().sendToServer(message);

        if (delegate.isPresent()) {
            BankTransaction transaction = BankTransactionMapper.toBankTransaction(billingProduct);
            // Also false when the mapper returns null, so the receipt is set only on a real
            // transaction.
            if (transaction instanceof BankTransaction) {
                transaction.setRawPurchaseResult(billingProduct.transactionReceipt);
            }

            MRGSError error = MRGSBillingError.MRGSBillingError(errCode, message);

            BankPurchaseResult result = new BankPurchaseResult(billingProduct.getSku(), billingProduct,
                    transaction, error, billingProduct.developerPayload);
            delegate.get().onReceiveFailedPurchase(result);
        }
        // A failed answer also counts toward finishing a restore, so one rejected item cannot hold
        // the restore open.
        finishRestored();
    }

    /** One restored purchase is answered; the last one completes the restore. */
    private void finishRestored() {
        // The check before decrementing keeps the counter from dropping below zero for answers
        // that are not part of a restore; the answer that reaches 0 completes it.
        if (restoring.get() > 0 && restoring.decrementAndGet() == 0) {
            notifyRestoreCompleted();
        }
    }

    private void notifyRestoreCompleted() {
        // Posted to the UI thread, and the delegate is checked when the task runs, not when it is
        // posted.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void notifyCancelled(final BankPurchaseResult result) {
        // Same posting rule as notifyRestoreCompleted: the delegate is looked up when the task
        // runs.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Builds one receipt-check request for the product, queues it, and returns true; returns false
     * and sends nothing when the SKU is already awaiting an answer.
     */
    private boolean verifyOnServer(BillingProduct item, String transactionId, String transactionReceipt,
            String verifyUrl, long originalPurchaseTime) {
        if (!pendingSkus.contains(item.getSku())) {
            MRGSPayLog.log("MRGSSamsungBilling", "verify purchase on server");

            MRGSMap product = new MRGSMap();
            product.put("localizedDescription", item.description);
            product.put("localizedTitle", item.title);
            product.put("productIdentifier", item.sku);

            try {
                // Example: "990000" with a currency code gives price 0.99 plus localeIdentifier.
                // Zero micros, an empty currency code, or an unparsable micros string such as null
                // falls back to the display price string.
                long priceMicros = Long.parseLong(item.getPriceMicros());
                String currencyCode = item.getCurrency();
                if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                    product.put("price", priceMicros * 1e-6);
                    product.put("localeIdentifier", currencyCode);
                } else {
                    product.put("price", item.price);
                }
            } catch (Throwable ignored) {
                product.put("price", item.price);
            }

            // Kept under SENDING_PARAMS so handleSuccess can read originalPurchaseTime back from
            // the map the server callback returns.
            MRGSMap samsungItem = new MRGSMap();
            samsungItem.put("productId", item.sku);
            samsungItem.put("transaction_id", item.transactionId);
            samsungItem.put("price_amount_micros", item.getPriceMicros());
            samsungItem.put("price_currency_code", item.getCurrency());
            samsungItem.put("type", item.type);
            samsungItem.put("originalPurchaseTime", originalPurchaseTime);

            MRGSMap billingParams2Send = new MRGSMap();
            MRGSMap getParamsToJava = new MRGSMap();
            // The GET part names the receipt-check action, and sq carries the SKU.
            getParamsToJava.put("action", "BankCheckReceipt");
            getParamsToJava.put("sq", item.sku);
            billingParams2Send.put("GET", getParamsToJava);

            // The ids are written to the product before the POST part is built, so transactionId
            // there equals the argument, and later handlers read the same ids from the product.
            item.transactionId = transactionId;
            item.transactionReceipt = transactionReceipt;

            MRGSMap postParamsToJava = new MRGSMap();
            postParamsToJava.put("transactionReceipt", transactionReceipt);
            // transactionIdentifier holds the SKU here, while the store's payment id goes in
            // transactionId.
            postParamsToJava.put("transactionIdentifier", item.sku);
            postParamsToJava.put("transactionId", item.transactionId);
            postParamsToJava.put("product", product);
            postParamsToJava.put("platform", "Android");
            postParamsToJava.put("billing", "samsung");
            if (!MRGSStringUtils.isEmpty(item.developerPayload)) {
                postParamsToJava.put("developerPayload", item.developerPayload);
            }
            if (MRGSStringUtils.isNotEmpty(verifyUrl)) {
                postParamsToJava.put("verifyUrl", verifyUrl);
            }
            billingParams2Send.put("POST", postParamsToJava);

            MRGSMap sendingParams = new MRGSMap();
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            sendingParams.put("SAMSUNG_ITEM", samsungItem);
            billingParams2Send.put("SENDING_PARAMS", sendingParams);
            MRGSLog.vp("billing params2Send = " + billingParams2Send);
            // The SKU is marked pending before queuing, so a second call for it from onPayment or
            // a restore sends nothing until handleSuccess or handleFailure frees it.
            pendingSkus.add(item.getSku());
            MRGSTransferManager.addToSendingBuffer(billingParams2Send);
            MRGSLog.d("Product info was send");
            return true;
        }
        return false;
    }
}
