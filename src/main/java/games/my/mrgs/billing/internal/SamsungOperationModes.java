/*
 * Static mapping from the SDK's Samsung operation mode enum to the IAP library's mode enum.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

/**
 * Maps the SDK's Samsung operation mode to the Samsung IAP library's.
 */
public final class SamsungOperationModes {

    private SamsungOperationModes() {
    }

    public static HelperDefine.OperationMode toSamsungMode(MRGSSamsungBillingParams.OperationMode mode) {
        switch (mode) {
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            // PRODUCTION takes this default branch, as would any later constant; a null mode
            // throws NullPointerException at the switch.
            default:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
    }
}
