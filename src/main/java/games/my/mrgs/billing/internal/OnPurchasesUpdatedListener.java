/*
 * Single-method callback through which the MyGames store client reports a purchase update: a
 * result status plus the affected purchase items.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.BillingResult;
import games.my.mrgs.billing.internal.mygames.MyGamesPurchaseItem;

import java.util.List;

/**
 * Receives the MyGames store's purchase updates.
 */
public interface OnPurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult result, List<MyGamesPurchaseItem> purchases);
}
