/*
 * Stands in for billing before setup. Every call logs that billing wasn't initialized, and queries
 * return empty, null, false or a fixed name. Calls that expect an answer get a failure through the
 * stored delegate or the given callback. Purchase-like calls go through reportPurchaseFailure,
 * product requests send a products error, and availability checks answer false. Delegate-driven
 * failures reach the app only if setDelegate was called first; otherwise they are dropped after
 * logging.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class NotInitializedBilling extends MRGSBilling {

    /**
     * Empty until setDelegate is called; while it is empty, failure paths skip reporting.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    @Override
    public void autoRestoreTransactions(boolean isEnabled) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void buyItem(String itemSku) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // This overload has no payload, so the failure carries an empty one.
        reportPurchaseFailure(itemSku, "");
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Fixed name, since no real billing backs this instance.
        return "unknown";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return Collections.emptyList();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Callers must handle a null product here.
        return null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return false;
    }

    @Override
    public void openSubscriptionManager(Activity sourceActivity) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void redeemPromoCode(String productCode) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Promo redemption is reported as a failed purchase, keyed by the promo code instead of a
        // product id.
        reportPurchaseFailure(productCode, "");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");

        if (delegate != null && delegate.isPresent()) {
            final BankProductsResponse response = BankProductsResponse
                    .newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, "billing wasn't initialized"));
            delegate.get().onReceiveProductsError(response);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // ofNullable turns a null argument into empty, which clears any earlier delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // A null callback gets no answer; otherwise false is delivered at once on the calling
        // thread.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void buyItem(String itemSku, String developerPayload) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        reportPurchaseFailure(itemSku, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The request is dereferenced, so it must not be null; only its product id is used and the
        // payload stays empty.
        reportPurchaseFailure(request.getProductId(), "");
    }

    /**
     * Builds a failed-purchase result with UnknownError and hands it to the delegate on the
     * calling thread. Without a delegate, the failure is dropped.
     */
    private void reportPurchaseFailure(final String productId, final String payload) {
        if (delegate != null && delegate.isPresent()) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, "billing wasn't initialized");
            // No purchase data exists, so the second argument is null.
            final BankPurchaseResult result = new BankPurchaseResult(productId, null, mrgsError, payload);
            delegate.get().onReceiveFailedPurchase(result);
        }
    }
}
