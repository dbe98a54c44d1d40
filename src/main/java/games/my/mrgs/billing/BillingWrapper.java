/*
 * Acts as the object MRGSBilling.getInstance hands out, forwarding each public billing call to a
 * replaceable base implementation. The base starts as NotInitializedBilling and stays there until
 * setBase installs a concrete billing, normally during module init. Lifecycle, connection and
 * server-response calls reach the base only if it implements the matching interface. Otherwise
 * they are dropped without any error.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.RequestCallback;
import games.my.mrgs.billing.internal.ValidationResult;

import java.util.List;

public final class BillingWrapper extends MRGSBilling
    implements BillingApi, BillingLifecycle, RequestCallback {

  /**
   * Because the whole implementation is swapped through setBase, callers can keep the same wrapper
   * reference across that change.
   */
  private MRGSBilling base = new NotInitializedBilling();

  @Override
  public void autoRestoreTransactions(boolean auto) {
    base.autoRestoreTransactions(auto);
  }

  @Override
  public void buyItem(String identifier) {
    base.buyItem(identifier);
  }

  @Override
  public void buyItem(String identifier, String developerPayload) {
    base.buyItem(identifier, developerPayload);
  }

  @Override
  public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchase) {
    base.buyItem(purchase);
  }

  /**
   * Unchecked cast where the caller picks T. If T is not the base's real type, a
   * ClassCastException is thrown where the result is assigned.
   */
  @SuppressWarnings("unchecked")
  public <T extends MRGSBilling> T getBase() {
    return (T) base;
  }

  /**
   * Passing null makes isInitialised return false, and any forwarded call would then throw
   * NullPointerException.
   */
  public void setBase(MRGSBilling base) {
    this.base = base;
  }

  @Override
  public String getBillingName() {
    return base.getBillingName();
  }

  @Override
  public void isBillingAvailable(Context context, MRGSBillingAvailableCallback receiver) {
    base.isBillingAvailable(context, receiver);
  }

  @Override
  public boolean isBillingAvailable(Context context) {
    return base.isBillingAvailable(context);
  }

  @Override
  public List<MRGSBillingProduct> getLoadedProducts() {
    return base.getLoadedProducts();
  }

  @Override
  public MRGSBillingProduct getProductInfo(String productId) {
    return base.getProductInfo(productId);
  }

  @Override
  public void onStart() {
    // Bases that do not implement BillingLifecycle, including the initial placeholder, ignore
    // onStart.
    if (base instanceof BillingLifecycle) {
      ((BillingLifecycle) base).onStart();
    }
  }

  @Override
  public void openSubscriptionManager(Activity activity) {
    base.openSubscriptionManager(activity);
  }

  @Override
  public void redeemPromoCode(String code) {
    base.redeemPromoCode(code);
  }

  @Override
  public void requestFail(int errorType, String errorMessage, String transactionId,
    MRGSMap params) {
    // Server results from MRGSBillingModule are lost if the current base does not implement
    // RequestCallback.
    if (base instanceof RequestCallback) {
      ((RequestCallback) base).requestFail(errorType, errorMessage, transactionId, params);
    }
  }

  @Override
  public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
    base.requestProductsInfo(request);
  }

  @Override
  public void requestSuccess(ValidationResult result, MRGSMap params) {
    if (base instanceof RequestCallback) {
      ((RequestCallback) base).requestSuccess(result, params);
    }
  }

  @Override
  public void restoreTransaction() {
    base.restoreTransaction();
  }

  @Override
  public void setDelegate(MRGSBillingDelegate delegate) {
    base.setDelegate(delegate);
  }

  @Override
  public void startConnection() {
    // Called by MRGSBillingModule right after setBase. A base without BillingApi gets no
    // connection step.
    if (base instanceof BillingApi) {
      ((BillingApi) base).startConnection();
    }
  }

  boolean isInitialised() {
    // True only once a real base has replaced the placeholder. MRGSBillingModule uses this to
    // avoid replacing an already installed billing.
    return base != null && !(base instanceof NotInitializedBilling);
  }
}
