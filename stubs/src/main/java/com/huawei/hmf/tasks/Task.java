/* Stand-in for part of the Huawei HMS IAP library, which can't be had here (see com.huawei.hms.iap.IapClient). */
package com.huawei.hmf.tasks;

import standin.StandInStore;

/** A finished call: its result, or the exception it failed with. */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (exception == null) {
            StandInStore.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            StandInStore.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
