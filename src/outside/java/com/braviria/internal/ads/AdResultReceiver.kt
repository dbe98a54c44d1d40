/*
 * Turns result codes from a ResultReceiver into ResultCallback calls on the handler held by
 * AdsGlobals. The listener is kept for subclasses, which supply the success, cancel and error
 * handling. Both retry() and result code 1 dispatch this same receiver again through
 * AdsGlobals.dispatch.
 */
package com.braviria.internal.ads

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.braviria.ads.AptError
import com.braviria.internal.AdsGlobals
import com.braviria.internal.ResultCallback
import com.braviria.internal.ResultDispatch

internal abstract class AdResultReceiver(
    val listener: ResultCallback
) : ResultReceiver(AdsGlobals.handlerLazy.value as Handler?), ResultCallback {

    final override fun retry() {
        AdsGlobals.dispatch(ResultDispatch(this))
    }

    // Code 3 carries the AptError under the "error" key of the bundle.
    final override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        // Codes outside 0 to 3 are ignored.
        when (resultCode) {
            0 -> onSuccess()
            // Code 1 takes the same path as retry(), handing this receiver back to AdsGlobals for
            // dispatch.
            1 -> AdsGlobals.dispatch(ResultDispatch(this))
            2 -> onCancel()
            // For code 3, resultData must not be null, because the !! throws when no bundle is
            // sent.
            3 -> onError(resultData!!.getSerializable("error") as AptError)
        }
    }
}
