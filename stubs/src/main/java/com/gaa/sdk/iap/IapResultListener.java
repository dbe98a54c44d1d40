/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

public interface IapResultListener {

    void onResponse(IapResult iapResult);
}
