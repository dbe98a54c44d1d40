/*
 * Forwards an ad revenue event to the AppsFlyer SDK, adding the current MRGS user id and the
 * device OpenUDID. logAdRevenue waits for the device id callback, copies the caller's payload,
 * adds the ids, moves four ad keys to the end and logs the event, with from mapping the mediation
 * name to an AppsFlyer MediationNetwork. Any exception inside the callback is caught and logged
 * instead of reaching the caller.
 */
package games.my.mrgs.analytics.internal

import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers

internal object AppsFlyerAdRevenue {

    fun logAdRevenue(monetizationNetwork: String, mediationNetwork: String,
                     currencyCode: String, revenue: Double, payload: Map<String, Any?>? = null) {
        // All the work runs inside the OpenUDID callback, so the event is logged only when that
        // callback runs.
        MRGSDevice.getInstance().getOpenUDID { deviceID: String? ->
            runCatching {
                val revenueData = AFAdRevenueData(monetizationNetwork, from(mediationNetwork), currencyCode, revenue)
                // The caller's map is copied, so it is never modified; a null payload starts from
                // an empty map.
                val eventPayload = payload?.toMutableMap() ?: mutableMapOf()
                val userID = MRGSUsers.getInstance().getCurrentUserId()
                // A null or empty user id is left out rather than sent as an empty value.
                if (!userID.isNullOrEmpty()) {
                    eventPayload["mrgs_user_id"] = userID
                }

                if (null != deviceID) {
                    eventPayload["mrgs_device_id"] = deviceID
                }

                // Re-insert these keys so they come last in the payload's order
                eventPayload.remove("country")?.also {
                    eventPayload["country"] = it
                }

                eventPayload.remove("ad_unit")?.also {
                    eventPayload["ad_unit"] = it
                }

                eventPayload.remove("ad_type")?.also {
                    eventPayload["ad_type"] = it
                }

                eventPayload.remove("placement")?.also {
                    eventPayload["placement"] = it
                }

                AppsFlyerLib.getInstance().logAdRevenue(revenueData, eventPayload)
            }.onFailure {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: $it")
            }

        }
    }

    private fun from(mediationNetwork: String): MediationNetwork {
        // Matching is exact and case-sensitive: "IronSource" maps to IRONSOURCE, but "ironsource"
        // or any unlisted name falls to CUSTOM_MEDIATION.
        return when (mediationNetwork) {
            "DirectMonetization" -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
            "Yandex" -> MediationNetwork.YANDEX
            "Toponpte" -> MediationNetwork.TOPON_PTE
            "ChartBoost" -> MediationNetwork.CHARTBOOST
            "Fyber" -> MediationNetwork.FYBER
            "Topon" -> MediationNetwork.TOPON
            "Unity" -> MediationNetwork.UNITY
            "IronSource" -> MediationNetwork.IRONSOURCE
            "ApplovinMax" -> MediationNetwork.APPLOVIN_MAX
            "Appodeal" -> MediationNetwork.APPODEAL
            "GoogleAdMob" -> MediationNetwork.GOOGLE_ADMOB
            "Tradplus" -> MediationNetwork.TRADPLUS
            "Admost" -> MediationNetwork.ADMOST
            else -> MediationNetwork.CUSTOM_MEDIATION
        }
    }

}
