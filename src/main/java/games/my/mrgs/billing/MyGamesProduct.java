/*
 * Wraps a store product item as a BillingProduct, copying its SKU, price, price in micros,
 * currency, title and description, and keeps the item for building purchase orders.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.MyGamesProductItem;
import games.my.mrgs.utils.MRGSJson;

final class MyGamesProduct extends BillingProduct {

    private final MyGamesProductItem details;

    private MyGamesProduct(MyGamesProductItem details) {
        this.details = details;
        // The raw details string goes into rawPurchaseInfo and is parsed into dictionary;
        // handlePurchases later overwrites rawPurchaseInfo with purchase data.
        this.dictionary = MRGSJson.mapWithString(this.rawPurchaseInfo = details.getRawDetails());
        this.sku = details.getSku();
        this.price = details.getPrice();
        this.priceMicros = String.valueOf(details.getPriceMicros());
        this.currency = details.getCurrency();
        this.title = details.getTitle();
        this.description = details.getDescription();
    }

    public static MyGamesProduct fromDetails(MyGamesProductItem details) {
        return new MyGamesProduct(details);
    }

    public final MyGamesProductItem getDetails() {
        return this.details;
    }
}
