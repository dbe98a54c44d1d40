/*
 * Connects a mediation SDK's adapter interface to the Braviria SDK. Setup calls go straight to the
 * Braviria singleton, while each reported impression updates shared revenue counters and is
 * forwarded as an analytics event. Dependencies are resolved through Koin on first use only. A
 * one-time startup coroutine is launched either at construction, if the SDK is already
 * initialized, or after initialize once the SDK reports itself initialized. Impression listening
 * is held back until that coroutine calls activateImpressionListening, and both sides of that
 * handshake run under the instance lock.
 */
package com.braviria.internal

import android.content.Context

import com.braviria.Braviria
import com.braviria.internal.mediation.MediationAdapter
import com.braviria.internal.mediation.MediationImpressionData

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.Koin
import org.koin.mp.KoinPlatformTools

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

internal class BraviriaMediationAdapter : MediationAdapter, KoinComponent, CoroutineScope {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope's other children,
     * and all work runs on the shared work dispatcher.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("MediationAdapter") + AdsGlobals.workDispatcher.value

    private val sdk: Braviria = Braviria.getInstance()
    /**
     * Nothing is resolved here; each initializer runs on first access and receives this adapter as
     * the Koin component.
     */
    private val coreLazy: Lazy<CoreModule> = lazy(KoinPlatformTools.defaultLazyMode(), CoreLazyInit(this))
    private val analyticsLazy: Lazy<AnalyticsTracker> = lazy(KoinPlatformTools.defaultLazyMode(), AnalyticsLazyInit(this))
    /**
     * ComponentScopeLookup takes the holder from this component's own scope if it has one,
     * otherwise from Koin's root scope.
     */
    private val statsLazy: Lazy<AdCounterHolder> = lazy(KoinPlatformTools.defaultLazyMode(), ComponentScopeLookup(this))
    /**
     * Shared by init and initialize, so whichever reaches compareAndSet first launches the startup
     * coroutine and the other skips it.
     */
    private val startupLaunched: AtomicBoolean = AtomicBoolean(false)

    /**
     * Read and written only under synchronized(this), together with impressionListeningRequested.
     */
    private var impressionListeningActivator: (() -> Unit)? = null
    /**
     * Set once the startup coroutine has asked for impressions, so an activator set after that is
     * called at once.
     */
    private var impressionListeningRequested = false

    init {
        if (sdk.isInitialized && startupLaunched.compareAndSet(false, true)) {
            launch { InitializeCoroutine(this@BraviriaMediationAdapter) }
        }
    }

    override fun enableDebug(enable: Boolean) {
        sdk.config.debugEnabled = enable

        DebugSettings.setEnabled(enable)
    }

    override fun getKoin(): Koin {
        return KoinHolder.koin()
    }

    override val version: String
        get() = sdk.version

    @Throws(InitializationException::class)
    override fun initialize(context: Context, appKey: String) {
        sdk.initialize(context, appKey)

        if (sdk.isInitialized && startupLaunched.compareAndSet(false, true)) {
            launch { InitializeCoroutine(this@BraviriaMediationAdapter) }
        }
    }

    override val isInitialized: Boolean
        get() = sdk.isInitialized

    override fun log(msg: String, error: Throwable?) {
        if (error == null) {
            LogCategory.ADAPTER.log(AdapterLogMessage(msg))
        } else {
            LogCategory.ADAPTER.log(error, AdapterErrorMessage(msg))
        }
    }

    override fun onImpressionSuccess(impressionData: MediationImpressionData) {
        // Impressions before initialization are logged and dropped, so the stats and analytics
        // lookups never run before the SDK is ready.
        if (!sdk.isInitialized) {
            LogCategory.CORE.log(ImpressionNotInitializedMessage)

            return
        }

        val stats = statsLazy.value
        val impressionRevenue = impressionData.revenue

        // The lock keeps concurrent impressions from losing count increments or interleaving the
        // read and write of the average.
        synchronized(stats) {
            stats.revenueStats.count++

            stats.revenueStats.maxRevenue = max(stats.revenueStats.maxRevenue, impressionRevenue)

            val avgRevenue = stats.revenueStats.avgRevenue

            // Not a true mean: each revenue is averaged with the previous result, so recent
            // impressions weigh more. Revenues 1.0, 3.0, 5.0 give 1.0, then 2.0, then 3.5, while
            // their mean is 3.0. A stored average of zero or less counts as unset, so the next
            // revenue replaces it.
            stats.revenueStats.avgRevenue = if (avgRevenue > 0.0) {
                (avgRevenue + impressionRevenue) / 2
            } else {
                impressionRevenue
            }
        }

        // Maps null to an empty string, because mapOf<String, Any> cannot hold null values.
        fun String?.empty(): String {
            return this ?: ""
        }

        // With no additional data, the safe calls below give empty strings for all four extra
        // keys.
        val additionalData = impressionData.additionalData
        val eventData = mapOf<String, Any>(
            "adNetwork" to impressionData.monetizationNetwork.empty(),
            "mediationNetwork" to impressionData.mediationNetwork.empty(),
            "revenue" to impressionData.revenue,
            "currency" to impressionData.currency.empty(),
            "precision" to impressionData.precision.empty(),
            "instanceId" to impressionData.instanceId.empty(),
            "instanceName" to impressionData.adUnitName.empty(),
            "adUnit" to impressionData.adUnit.empty(),
            "placement" to impressionData.placement.empty(),
            "idAuction" to impressionData.auctionId.empty(),
            "segmentName" to additionalData?.get("segment_name").empty(),
            "lifetimeRevenue" to additionalData?.get("lifetime_revenue").empty(),
            "conversionValue" to additionalData?.get("conversion_value").empty(),
            "ab" to additionalData?.get("ab").empty()
        )

        val analytics = analyticsLazy.value

        analytics.track(
            JsEventPayload(
                "ironsource_view",
                data = eventData
            )
        )
    }

    /**
     * Stores the callback; it is called once the SDK has started, at once when set after that.
     */
    override fun setImpressionListeningActivator(onActivate: () -> Unit) {
        // Sharing the lock with activateImpressionListening means an activator set after the
        // request is called here at once. The callback runs while the lock is held.
        synchronized(this) {
            this.impressionListeningActivator = onActivate
            if (impressionListeningRequested) onActivate()
        }
    }

    /**
     * Called by the startup coroutine: the activator set so far is called, and a later one at once.
     */
    internal fun activateImpressionListening() {
        // The flag is set before invoking, so an activator stored later under the same lock still
        // gets called.
        synchronized(this) {
            impressionListeningRequested = true
            impressionListeningActivator?.invoke()
        }
    }
}
