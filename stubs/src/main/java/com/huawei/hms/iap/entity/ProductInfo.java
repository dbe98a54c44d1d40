/* Stand-in for part of the Huawei HMS IAP library, which can't be had here (see com.huawei.hms.iap.IapClient). */
package com.huawei.hms.iap.entity;

import standin.StandInStore;

/** A catalogue product; getPrice is the shown price (e.g. "$0.99"), getMicrosPrice its amount in micros. */
public class ProductInfo {

    private final StandInStore.Item item;
    private final int priceType;

    public ProductInfo(StandInStore.Item item, int priceType) {
        this.item = item;
        this.priceType = priceType;
    }

    public String getProductId() {
        return item.id;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getPrice() {
        return item.displayPrice();
    }

    public long getMicrosPrice() {
        return item.priceMicros();
    }

    public String getCurrency() {
        return item.currency;
    }

    public String getProductName() {
        return item.title;
    }

    public String getProductDesc() {
        return item.description;
    }
}
