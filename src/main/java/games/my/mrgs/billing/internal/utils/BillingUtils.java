/*
 * Static helpers that translate billing data into the forms other layers need: a promo-code check
 * request and the reading of its error or success reply, JSON strings for loaded products, a
 * products request parsed from a JSON SKU list, and BankPurchaseResult objects built from store
 * transactions and server validation. The methods share no state; the J_ keys fix the JSON field
 * names used both in the product strings written by loadProducts and in the SKU list read by
 * toProductsRequest.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.Transaction;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingUtils {

    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_MICROS = "priceMicros";
    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_CURRENCY = "currency";

    @NonNull
    public static HttpRequest createPromoCodeRequest(@NonNull final String promoCode) {
        final String appId = MRGSApplication.getInstance().getAppId();
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        final String body = new JSONObject(new HashMap<String, Object>() {{
            put("promocode", promoCode);
        }}).toString();
        return new HttpRequest.Builder()
                .url(host.checkPromoCode(appId))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                .build();
    }

    @NonNull
    public static MRGSError invalidPromoCode(final HttpResponse response) {
        final String errorBody = response.body();
        JSONObject errorJson = null;
        if (MRGSStringUtils.isNotEmpty(errorBody)) {
            try {
                errorJson = new JSONObject(errorBody);
            } catch (Exception e) {
                MRGSLog.error("Couldn't read promo code error.", e);
            }
        }
        final int code = response.code();
        String message;
        if (errorJson != null && errorJson.has("error")) {
            message = errorJson.optString("error");
        } else {
            message = response.message();
        }
        message = String.format(Locale.ENGLISH, "[%d] %s", code, message);
        return MRGSBillingError.innerError(message);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isPromoCodeValid(@NonNull String responseBody) throws JSONException {
        return new JSONObject(responseBody).getJSONObject("response").getString("status").equals("OK");
    }

    @NonNull
    static List<String> loadProducts(@NonNull final MRGSBilling billingClient) {
        List<String> products = new ArrayList<>();
        for (MRGSBillingProduct product : billingClient.getLoadedProducts()) {
            try {
                final JSONObject fullProduct = new JSONObject();
                fullProduct.put(J_SKU, product.getSku());
                fullProduct.put(J_TYPE, product.getType());
                fullProduct.put(J_PRICE, product.getPrice());
                fullProduct.put(J_ORIGINAL_PRICE, product.getOriginalPrice());
                fullProduct.put(J_TITLE, product.getTitle());
                fullProduct.put(J_DESCRIPTION, product.getDescription());
                fullProduct.put(J_CURRENCY, product.getCurrency());
                fullProduct.put(J_PRICE_MICROS, product.getPriceMicros());
                fullProduct.put(J_ORIGINAL_PRICE_MICROS, product.getOriginalPriceMicros());
                fullProduct.put(J_INTRODUCTORY_PRICE, product.getIntroductoryPrice());
                fullProduct.put(J_INTRODUCTORY_PRICE_MICROS, product.getOriginalPriceMicros());
                fullProduct.put(J_INTRODUCTORY_PERIOD, product.getIntroductoryPeriod());
                fullProduct.put(J_INTRODUCTORY_PRICE_CYCLES, product.getIntroductoryPriceCycles());
                products.add(fullProduct.toString());
            } catch (JSONException e) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + e);
            }
        }
        return products;
    }

    public static void mergeTransactionData(@NonNull BankTransaction transaction, @NonNull ValidationResult result) {
        // Copies the server-validated payment amount and test-purchase flag onto the transaction,
        // the same two fields toPurchaseResult sets when validation is present.
        transaction.setUsd(result.getPaymentAmount());
        transaction.setSandbox(result.isTestPurchase());
    }

    /**
     * Takes the raw JSON SKU list; parsing follows the rules of toProductsRequest.
     */
    static void requestProductsInfoUnity(@NonNull MRGSBilling billing, @Nullable String jsonSkuList) {
        billing.requestProductsInfo(toProductsRequest(jsonSkuList));
    }

    @NonNull
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(@Nullable final String jsonSkuList) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(jsonSkuList)) {
            return request;
        }

        final MRGSList skuListJson = MRGSJson.listWithString(jsonSkuList);
        if (skuListJson != null) {
            for (int i = 0; i < skuListJson.size(); i++) {
                try {
                    final MRGSMap entry = (MRGSMap) skuListJson.get(i);

                    final String sku = (String) entry.get(J_SKU);
                    if (MRGSStringUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("sku cannot be null or empty");
                    }

                    final String type = (String) entry.get(J_TYPE);
                    if (MRGSStringUtils.isEmpty(type)) {
                        throw new IllegalArgumentException("type cannot be null or empty");
                    }

                    request.add(sku, type);
                } catch (Throwable th) {
                    MRGSLog.vp("Could not add product, cause: " + th);
                }
            }
        }
        return request;
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull final MRGSBillingProduct product,
                                                                              @NonNull final Transaction transaction,
                                                                              @Nullable final ValidationResult validationResult) {
        return toPurchaseResult(product, transaction, validationResult, null);
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull final MRGSBillingProduct product,
                                                                              @Nullable final Transaction transaction,
                                                                              @Nullable final ValidationResult validationResult,
                                                                              @Nullable MRGSError error) {
        BankTransaction bankTransaction = null;
        if (transaction != null) {
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(transaction.getPurchaseToken());
            bankTransaction.setRawPurchaseResult(transaction.getOrderId());
            bankTransaction.setSignature(transaction.getDeveloperPayload());
            bankTransaction.setOriginalPurchaseTime(transaction.getPurchaseTime());
            bankTransaction.setQuantity(transaction.getQuantity());

            if (validationResult != null) {
                bankTransaction.setUsd(validationResult.getPaymentAmount());
                bankTransaction.setSandbox(validationResult.isTestPurchase());
            }
        }

        final String transactionInAppMarketReceipt = transaction == null ? null : transaction.getReceipt();
        return new BankPurchaseResult(product, bankTransaction, error, transactionInAppMarketReceipt);
    }
}
