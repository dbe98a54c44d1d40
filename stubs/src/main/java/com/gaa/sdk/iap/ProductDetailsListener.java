/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {

    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
