/*
 * Forwards every billing call to a replaceable inner billing object. It starts with
 * NotInitializedBilling, so calls made before setup log and report failure rather than reaching a
 * null target. Once setBilling installs a real MRGSMyGamesBilling, later calls go to it. A
 * delegate set earlier stays on the old instance, because setBilling does not pass it along.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

final class DelegatingBilling extends MRGSMyGamesBilling {

    /**
     * Current target of every forwarded call; it is replaced as a whole by setBilling.
     */
    private MRGSBilling billing;

    /**
     * Starts with the placeholder so a call made before setBilling never dereferences null.
     */
    DelegatingBilling() {
        billing = new NotInitializedBilling();
    }

    /**
     * Calls made after this go to the new target. Nothing from the previous target is copied over,
     * including a delegate it already holds, so setDelegate must be called again to reach the new
     * target.
     */
    public final void setBilling(MRGSMyGamesBilling billing) {
        this.billing = billing;
    }

    @Override
    public void autoRestoreTransactions(boolean isEnabled) {
        billing.autoRestoreTransactions(isEnabled);
    }

    @Override
    public void buyItem(String itemSku) {
        billing.buyItem(itemSku);
    }

    @Override
    public String getBillingName() {
        return billing.getBillingName();
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return billing.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return billing.getProductInfo(productId);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return billing.isBillingAvailable(context);
    }

    @Override
    public void openSubscriptionManager(Activity sourceActivity) {
        billing.openSubscriptionManager(sourceActivity);
    }

    @Override
    public void redeemPromoCode(String productCode) {
        billing.redeemPromoCode(productCode);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        billing.requestProductsInfo(request);
    }

    @Override
    public void restoreTransaction() {
        billing.restoreTransaction();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        billing.setDelegate(delegate);
    }

    @Override
    public void buyItem(String itemSku, String developerPayload) {
        billing.buyItem(itemSku, developerPayload);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        billing.isBillingAvailable(context, callback);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        billing.buyItem(request);
    }
}
