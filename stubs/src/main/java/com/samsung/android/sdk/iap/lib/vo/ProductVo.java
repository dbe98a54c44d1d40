/* Stand-in for part of the Samsung IAP library, which can't be had here (see IapHelper). */
package com.samsung.android.sdk.iap.lib.vo;

import standin.StandInStore;

/** A catalogue product; type is "item" or "subscription". */
public class ProductVo {

    private final StandInStore.Item item;

    public ProductVo(StandInStore.Item item) {
        this.item = item;
    }

    public String getItemId() {
        return item.id;
    }

    public String getItemName() {
        return item.title;
    }

    public String getItemDesc() {
        return item.description;
    }

    public Double getItemPrice() {
        return Double.valueOf(item.price);
    }

    public String getItemPriceString() {
        return item.displayPrice();
    }

    public String getCurrencyCode() {
        return item.currency;
    }

    public String getType() {
        return item.isSubscription() ? "subscription" : "item";
    }
}
