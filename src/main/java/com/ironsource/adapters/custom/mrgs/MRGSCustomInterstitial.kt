/*
 * Runs one MRGS interstitial instance through the ironSource load, show and release cycle.
 * Construction copies the app settings onto the adapter and reads the instance id. loadAd takes
 * that instance's cached advert from the adapter, installs a load delegate that forwards results
 * to the listener, and starts loading with settings carrying the instance id, a shared waterfall
 * id and the ad unit. showAd reuses the advert stored by the last loadAd, so it needs one first.
 * releaseMemory detaches the delegates and resets the waterfall id shared by every instance.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log
import com.ironsource.adapters.custom.braviria.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

internal class MRGSCustomInterstitial(
    networkSettings: NetworkSettings?
) : BaseInterstitial<MRGSCustomAdapter>(networkSettings) {
    companion object {
        /**
         * One waterfall id for every interstitial in the process; a release by any instance
         * holding an advert resets it for all.
         */
        private val waterfallIdManager = WaterfallIdManager()
    }

    /**
     * MRGS interstitial id read from the "mrgs" key; when it is null or empty, every load fails at
     * once.
     */
    private val instanceId: String?

    private var advertising: MRGSAdvertImpl? = null

    init {
        // Gives the adapter its settings before its init reads them.
        networkAdapter?.apply {
            appSettings = networkSettings?.applicationSettings
        }

        // Reads the base class's networkSettings property, not the nullable constructor parameter.
        instanceId = this.networkSettings.interstitialSettings?.getString("mrgs")

        Log.w("MRGSCustomInterstitial", "$this Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        Log.w("MRGSCustomInterstitial", "loadAd: $this, $listener")
        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause instance is null or empty."
            )
            return
        }

        // The adapter caches one advert per instance id, so a later load with the same id reuses
        // that object and replaces its delegates; a result that is not an MRGSAdvertImpl is
        // treated like null.
        val advertising = networkAdapter?.getInterstitialAdvert(instanceId) as? MRGSAdvertImpl
        this.advertising = advertising

        if (advertising == null) {
            val adapterError = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.w(
                "MRGSCustomInterstitial",
                "$this onAdLoadFailed($listener) - $instanceId"
            )
            listener.onAdLoadFailed(
                adapterError,
                0,
                "Couldn't load interstitial, cause advert is null."
            )
            return
        }

        // Installed before loading starts, so the listener is in place when a load result arrives.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w(
                    "MRGSCustomInterstitial",
                    "Loading success: instanceId - $instanceId"
                )
                Log.w(
                    "MRGSCustomInterstitial",
                    "${this@MRGSCustomInterstitial} onAdLoadSuccess($listener) - $instanceId"
                )
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w(
                    "MRGSCustomInterstitial",
                    "Loading failed: instanceId - $instanceId"
                )
                val adapterError = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                Log.w(
                    "MRGSCustomInterstitial",
                    "${this@MRGSCustomInterstitial} onAdLoadFailed($listener) - $instanceId"
                )
                // Code 1 marks a failure reported by MRGS, unlike the code 0 used for setup
                // failures above.
                listener.onAdLoadFailed(
                    adapterError,
                    1,
                    "Couldn't load interstitial."
                )
            }
        })

        // Loading starts inside this callback, once the settings map is supplied.
        createAdsSettings(activity) { adsSettings ->
            val waterfallId = waterfallIdManager.getOrCreate()
            adsSettings.put("isrcInstanceId", instanceId)
            // Keys are added only when they have a value, so a missing waterfall id or ad unit is
            // left out rather than sent empty.
            if (!waterfallId.isNullOrEmpty()) {
                adsSettings.put("isrcWaterfallId", waterfallId)
            }
            // The adUnit value is turned into a string; an absent key skips it.
            val adUnit = adData.adUnitData["adUnit"]?.toString()
            if (!adUnit.isNullOrEmpty()) {
                adsSettings.put("isrcAdUnit", adUnit)
            }

            Log.w(
                "MRGSCustomInterstitial",
                "$this Start loading: instanceId - $instanceId, waterfallId - $waterfallId"
            )
            advertising.loadContent(adsSettings)
        }
    }

    /**
     * Uses the advert stored by the last loadAd; without one, the show fails.
     */
    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        Log.w("MRGSCustomInterstitial", "showAd: $this, $listener")
        val advertising = advertising
        if (advertising == null) {
            val adapterError = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.w("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")
            // Show failures report the error type's ordinal as the code.
            listener.onAdShowFailed(
                adapterError.ordinal,
                "Couldn't show interstitial, cause advert is null."
            )
            return
        }

        if (!advertising.canShowContent()) {
            val adapterError = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.w("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(
                adapterError.ordinal,
                "Couldn't show interstitial, cause advert doesn't have content."
            )
            return
        }

        // The reward flag is ignored here; closing is the only show event forwarded.
        advertising.setShowDelegate(object : MRGSAdvert.ShowDelegate {
            override fun onAdvertisingClosed(hasReward: Boolean) {
                Log.w("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdClosed($listener) - $instanceId")
                listener.onAdClosed()
            }
        })

        // onAdOpened fires before showContent is called, so it reports the show attempt, not a
        // confirmation from MRGS.
        Log.w("MRGSCustomInterstitial", "$this onAdOpened($listener) - $instanceId")
        listener.onAdOpened()

        Log.w("MRGSCustomInterstitial", "$this show content: instanceId - $instanceId")
        advertising.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // No stored advert means no ad is available.
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()
        Log.w("MRGSCustomInterstitial", "$this releaseMemory")

        // Runs only if loadAd stored an advert, and only then is the shared waterfall id reset.
        advertising?.also {
            waterfallIdManager.reset()

            // Delegates are cleared before release so the cached, reusable advert stops calling
            // this instance's listener.
            it.setLoadDelegate(null)
            it.setShowDelegate(null)

            it.releaseMemory()
        }
    }
}
