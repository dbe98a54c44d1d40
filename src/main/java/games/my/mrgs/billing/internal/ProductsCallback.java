package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.MyGamesPurchaseItem;

import java.util.List;

/**
 * Receives the MyGames store's purchase updates.
 */
public interface ProductsCallback {

    void onProductsLoaded(BillingResult2 result, List<MyGamesPurchaseItem> purchases);
}
