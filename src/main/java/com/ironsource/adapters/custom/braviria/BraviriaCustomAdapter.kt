/*
 * Plugs the Braviria SDK into ironSource mediation as a custom network adapter. When ironSource
 * calls init, the adapter reads the sdkKey from appSettings, or, where they were not set, from the
 * configuration in ironSource's AdData, starts the SDK once, and reports the outcome to the
 * initialization listener. Impression listening is
 * switched on lazily: the SDK triggers the activator, which registers this adapter with ironSource
 * a single time. From then on, each impression is wrapped in AdRevenue and forwarded to the SDK.
 * Version, debug and log calls pass straight through to the MediationAdapter.
 */
package com.ironsource.adapters.custom.braviria

import android.content.Context
import android.util.Log

import com.braviria.internal.mediation.MediationAdapter
import com.ironsource.adapters.custom.braviria.internal.AdRevenue
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

private const val TAG = "BraviriaCustomAdapter"

internal class BraviriaCustomAdapter : BaseAdapter(), ImpressionDataListener {

    /**
     * The network settings; where they are null, init takes them from AdData's configuration, and
     * init fails with code 1002 when neither holds any.
     */
    internal var appSettings: JSONObject? = null

    /**
     * The activator is registered at construction, so the SDK can enable impression listening
     * whenever it chooses.
     */
    private val mediationAdapter: MediationAdapter = MediationAdapter.newAdapter().apply {
        setImpressionListeningActivator(::onActivateImpressionListening)
    }
    /**
     * This flag keeps the adapter from being added to ironSource as a listener more than once.
     */
    private val isImpressionListeningActive = AtomicBoolean(false)

    @Throws(JSONException::class)
    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {
        // Fast path: if the SDK is already started, success is reported without taking the lock.
        if (mediationAdapter.isInitialized) {
            initializationListener?.onInitSuccess()
            return
        }
        // The lock and the second check make concurrent init calls start the SDK only once, and
        // later callers see isInitialized and report success.
        synchronized(this) {
            if (!mediationAdapter.isInitialized) {
                val appSettings = appSettings
                    ?: adData.configuration?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                if (appSettings == null) {
                    Log.e(TAG, "applicationSettings is null.")
                    initializationListener?.onInitFailed(
                        1002,
                        "applicationSettings is null."
                    )
                    return
                }
                IronLog.INTERNAL.verbose("$TAG#init with appSettings: $appSettings")
                // getString throws JSONException when sdkKey is missing, and that exception
                // reaches the caller as declared on init.
                val braviriaAppId = appSettings.getString("sdkKey")
                if (braviriaAppId.isEmpty()) {
                    Log.e(TAG, "sdkKey is empty.")
                    initializationListener?.onInitFailed(
                        1002,
                        "sdkKey is empty."
                    )
                    return
                }
                try {
                    // Any exception from the SDK is mapped to error code 1000, with the exception
                    // text appended to the message.
                    mediationAdapter.initialize(context, braviriaAppId)
                    initializationListener?.onInitSuccess()
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't initialize Braviria SDK", e)
                    initializationListener?.onInitFailed(
                        1000,
                        "Couldn't initialize Braviria SDK $e"
                    )
                }
            } else {
                initializationListener?.onInitSuccess()
            }
        }
    }

    private fun onActivateImpressionListening() {
        // compareAndSet lets only the first activation register, even across threads, and later
        // activations do nothing.
        if (isImpressionListeningActive.compareAndSet(false, true)) {
            IronSource.addImpressionDataListener(this)
        }
    }

    public override fun getNetworkSDKVersion(): String = mediationAdapter.version

    override fun getAdapterVersion() = "0.0.7"

    override fun setAdapterDebug(isDebuggable: Boolean) {
        super.setAdapterDebug(isDebuggable)
        mediationAdapter.enableDebug(isDebuggable)
    }

    public override fun getLoadWhileShowSupportedState(ns: NetworkSettings?) =
        LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_INSTANCE

    override fun onImpressionSuccess(impressionData: ImpressionData?) {
        // Impressions that are null, or that arrive before the SDK has started, are dropped.
        if (mediationAdapter.isInitialized && impressionData != null) {
            mediationAdapter.onImpressionSuccess(AdRevenue(impressionData))
        }
    }

    /**
     * The tag and message are joined with a space into one SDK log message.
     */
    internal fun log(tag: String, message: String, error: Throwable? = null) {
        mediationAdapter.log("$tag $message", error)
    }
}
