/*
 * Turns ad listener callbacks into state changes on a shared AdLoadSession and queues listener
 * notifications through AdsGlobals. Atomic flags on the session let the error report and the
 * loaded report each launch at most once, even if callbacks repeat. An error marks the session
 * ERROR, so a later onFinished only bumps the shared counter instead of finishing, releasing and
 * notifying.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.internal.ads.AdListenerBase
import kotlinx.coroutines.launch

internal class AdLoadListener(val adState: AdLoadSession, callback: AdLoadCallback) : AdListenerBase(callback) {
    override fun onError(error: AptError) {
        adState.state = AdState.ERROR
        ErrorReporter.ADS.report(error, AdRequestReset(adState))
        if (adState.errorReported.compareAndSet(false, true)) {
            adState.addInfo?.let { info ->
                adState.coroutineScope.launch {
                    ErrorReportAction(this, info, error).run()
                }
            }
        }
        // A failure that arrives before any successful load is recorded as a cache error.
        if (!adState.loaded.get()) {
            adState.fail(AdErrorType.CACHE_ERROR)
        }
        adState.release()
        AdsGlobals.request(ErrorListenerNotify(this, error))
    }

    override fun onLoaded() {
        if (adState.loaded.compareAndSet(false, true)) {
            adState.addInfo?.let { info ->
                adState.coroutineScope.launch {
                    LoadedReportAction(this, info).run()
                }
            }
        }
        AdsGlobals.request(LoadedListenerNotify(this))
    }

    override fun onFinished() {
        if (adState.state == AdState.ERROR) {
            synchronized(adState.counterHolder) {
                ++adState.counterHolder.counter.count
            }
        }
        if (adState.state != AdState.ERROR) {
            adState.state = AdState.FINISHED
            adState.release()
            AdsGlobals.request(FinishedListenerNotify(this))
        }
    }
}
