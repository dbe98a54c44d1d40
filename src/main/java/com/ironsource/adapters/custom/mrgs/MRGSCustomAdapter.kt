/*
 * Starts the MRGS SDK from credentials in the mediation app settings and hands out MRGS advert
 * objects to the ad-format classes. The appSettings field must be set before init runs;
 * MRGSCustomInterstitial sets it when it is constructed. Init parses an "appId:appSecret" string,
 * picks a store platform from the installer package, and reports success or a coded failure to the
 * listener. Interstitial adverts are cached per instance id, while a rewarded advert is created
 * fresh on each request. Load-while-show support is read from MRGS remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class MRGSCustomAdapter : BaseAdapter() {
    /**
     * Raw application settings JSON; while it is null, any init that reaches the settings check
     * fails with code 1002.
     */
    internal var appSettings: JSONObject? = null

    /**
     * Each instance id maps to one advert, created on first request and reused by later requests.
     */
    private val interstitialAdvert = ConcurrentHashMap<String, MRGSAdvert>()
    /**
     * Only read while building the SDK params in init, so it must be set before init to have any
     * effect.
     */
    private var isDebuggable = false

    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {
        // Fast path without locking when the SDK is already running.
        if (MRGService.getInstance().isInitialized) {
            initializationListener?.onInitSuccess()
            return
        }

        // Lock and recheck so concurrent init calls can't both start the SDK.
        synchronized(this) {
            if (!MRGService.getInstance().isInitialized) {
                // Local copy so the nullable property can be smart-cast and can't change during
                // the checks.
                val appSettings = appSettings

                if (appSettings == null) {
                    initializationListener?.onInitFailed(
                        1002,
                        "applicationSettings is null."
                    )
                    return
                }

                IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: $appSettings")

                // Credentials are expected in the form "appId:appSecret".
                val credentials = appSettings.getString("mrgs")
                if (credentials.isEmpty()) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credentials is empty."
                    )
                    return
                }

                // Example: "abc:xyz" gives index 3, appId "abc" and appSecret "xyz"; ":xyz" gives
                // 0 and is rejected here, while "abc:" passes this check but fails the
                // empty-secret check below.
                val separatorIndex = credentials.indexOf(":")
                if (separatorIndex <= 0) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credential doesn't have \":\""
                    )
                    return
                }

                val appId = credentials.substring(0, separatorIndex)
                // Takes everything after the first colon, so a secret may itself contain colons.
                val appSecret = credentials.substring(separatorIndex + 1)
                if (appId.isEmpty() || appSecret.isEmpty()) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credential doesn't have appId or appSecret."
                    )
                    return
                }

                // Failures while building params or starting the SDK are reported with code 1000
                // instead of being thrown.
                try {
                    val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                    params.setDebuggable(isDebuggable)

                    MRGService.service(context, params)

                    initializationListener?.onInitSuccess()
                } catch (e: Exception) {
                    val message = "Couldn't initialize MRGS SDK: $e"
                    initializationListener?.onInitFailed(
                        1000,
                        message
                    )
                }
            } else {
                // Another caller finished init while this one waited for the lock.
                initializationListener?.onInitSuccess()
            }
        }
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    /**
     * Creates a new advert on every call; a failure is logged and returned as null.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? = try {
        MRGSAdvertisingFactory.createMRGSAdvertising(true)
    } catch (e: Exception) {
        MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
        null
    }

    /**
     * Double-checked creation under the map lock gives each instance id exactly one advert even
     * with concurrent callers; the concurrent map keeps the unlocked lookups consistent.
     */
    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? = try {
        if (!interstitialAdvert.containsKey(instanceId)) {
            synchronized(interstitialAdvert) {
                if (!interstitialAdvert.containsKey(instanceId)) {
                    val advert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                    interstitialAdvert.put(instanceId, advert)
                }
            }
        }
        interstitialAdvert[instanceId]
    } catch (e: Exception) {
        MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
        null
    }

    override fun getLoadWhileShowSupportedState(ns: NetworkSettings): LoadWhileShowSupportState {
        // A missing config or a missing adapter section counts as false.
        val loadWhileShow = MRGSRemoteConfig.getInstance().latestConfig
            ?.ironSourceAdapterConfig
            ?.isLoadWhileShow
            ?: false

        return if (loadWhileShow) {
            LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        } else {
            LoadWhileShowSupportState.NONE
        }
    }

    override fun getAdapterVersion(): String = "6.17.2"

    override fun getNetworkSDKVersion(): String = "6.17.2"

    /**
     * Maps the installer package reported by the package manager to a store platform; any other
     * installer, including none, falls back to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        val packageName = context.packageName
        when (context.packageManager.getInstallerPackageName(packageName)) {
            "com.huawei.appmarket" -> return MRGSPlatform.HUAWEI
            "com.amazon.venezia" -> return MRGSPlatform.AMAZON
            "com.sec.android.app.samsungapps" -> return MRGSPlatform.SAMSUNG
        }
        return MRGSPlatform.ANDROID
    }
}
