/* Stand-in for part of the Huawei HMS IAP library, which can't be had here (see com.huawei.hms.iap.IapClient). */
package com.huawei.hms.iap.util;

import android.content.Intent;

public class IapClientHelper {

    public static final String RETURN_CODE = "returnCode";

    /** The payment screen's return code: 0 paid, 60000 cancelled, -1 when the screen gave no answer. */
    public static int parseRespCodeFromIntent(Intent data) {
        return data == null ? -1 : data.getIntExtra(RETURN_CODE, -1);
    }
}
