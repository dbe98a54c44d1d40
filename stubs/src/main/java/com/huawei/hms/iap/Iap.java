/* Stand-in for part of the Huawei HMS IAP library, which can't be had here (see com.huawei.hms.iap.IapClient). */
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {

    private static IapClient client;

    /** One client per application (an Activity is taken as its application). */
    public static synchronized IapClient getIapClient(Context context) {
        Context appContext = context.getApplicationContext();
        if (client == null || client.appContext != appContext) {
            client = new IapClient(appContext);
        }
        return client;
    }
}
