/* Stand-in for part of the ONE store IAP library, which can't be had here (see PurchaseClient). */
package com.gaa.sdk.iap;

/** A call's outcome: code 0 is success, 1 the user cancelled, 10 needs sign-in, 11 needs an update. */
public class IapResult {

    private final int responseCode;
    private final String message;

    IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return responseCode != 0;
    }
}
