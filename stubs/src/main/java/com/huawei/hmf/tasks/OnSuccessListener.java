/* Stand-in for part of the Huawei HMS IAP library, which can't be had here (see com.huawei.hms.iap.IapClient). */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
