/*
 * Defines what a mediation host needs from the SDK: startup with an app key, debug and logging
 * switches, a version string, and an entry point for impression data. newAdapter() always returns
 * an BraviriaMediationAdapter.
 */
package com.braviria.internal.mediation

import android.content.Context

import com.braviria.InternalAPI
import com.braviria.internal.BraviriaMediationAdapter
import com.braviria.internal.InitializationException

@InternalAPI
public interface MediationAdapter {
    public val isInitialized: Boolean
    public val version: String
    public fun enableDebug(isDebuggable: Boolean)
    /**
     * The SDK calls onActivate when the host should begin feeding impressions to
     * onImpressionSuccess.
     */
    public fun setImpressionListeningActivator(onActivate: () -> Unit)
    /**
     * A failed startup surfaces as InitializationException.
     */
    @Throws(InitializationException::class)
    public fun initialize(context: Context, appKey: String)
    public fun onImpressionSuccess(impressionData: MediationImpressionData)
    public fun log(message: String, error: Throwable?)

    public companion object {
        @JvmStatic
        public fun newAdapter(): MediationAdapter = BraviriaMediationAdapter()
    }
}
