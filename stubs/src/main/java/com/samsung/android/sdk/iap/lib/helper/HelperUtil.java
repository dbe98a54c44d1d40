/* Stand-in for part of the Samsung IAP library, which can't be had here (see IapHelper). */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public class HelperUtil {

    /** 0: the store app is installed and usable, as it always is for the stand-in. */
    public static int checkAppsPackage(Context context) {
        return 0;
    }
}
