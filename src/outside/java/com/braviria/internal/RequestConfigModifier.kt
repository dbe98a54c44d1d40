/*
 * Fills a JsonBuilder with the request configuration: the app key, the environment map, an "app"
 * map of user, device and consent values, and a "conf" object of SDK settings. Nullable user and
 * consent strings are sent as empty strings rather than omitted. Each remote config value falls
 * back to a fixed default when the remote config or that entry is absent.
 */
package com.braviria.internal

import org.json.JSONObject

internal class RequestConfigModifier(
    private val settings: DeviceParamsCollector,
    private val env: Map<String, Any>,
    private val deviceIds: MrgsDeviceIds?
) : JsonBuilder.() -> Unit {

    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            json["appKey"] = settings.appKey
            json["env"] = env
            // Missing device ids leave deviceMrgsId empty, and gender is sent as its id.
            json["app"] = mutableMapOf<String, Any>(
                "idAppUser" to (settings.userInfo.idAppUser ?: ""),
                "appUserEmail" to (settings.userInfo.email ?: ""),
                "idAppUserMyGames" to (settings.userInfo.idMyGames ?: ""),
                "appUserGender" to settings.userInfo.gender.id,
                "appUserAge" to settings.userInfo.age,
                "deviceMrgsId" to (deviceIds?.mrgsId ?: ""),
                "gdprApplies" to settings.consentManager.gdprApplies,
                "sectionsApplies" to (settings.consentManager.sectionsApplies ?: ""),
                "consentString" to (settings.consentManager.consentString ?: ""),
                "usPrivacyConsentString" to (settings.consentManager.usPrivacyConsentString ?: ""),
                "deviceAndroidId" to (settings.consentManager.deviceAndroidId ?: ""),
                "deviceImei" to (settings.consentManager.deviceImei ?: ""),
                "deviceMac" to (settings.consentManager.deviceMac ?: ""),
            )
            // Plain names such as debugEnabled, apiHost and sessionTimeout come from
            // settings.config, while the config?. values are optional and may be absent.
            settings.config.run {
                json["conf"] = JSONObject().apply {
                    put("debugEnabled", debugEnabled)
                    put("debugRemoteEnabled", config?.debugRemoteEnabled?.value ?: false)
                    put("apiHost", apiHost)
                    put("apiUrlPrefix", apiUrlPrefix)
                    put("sessionTimeout", sessionTimeout)
                    put("prefetchTimeout", prefetchTimeout)
                    // For example, with no remote config, backgroundUrlTimeout is sent as 60000
                    // and eventsMaxRetries as 100.
                    put("backgroundUrlTimeout", config?.backgroundUrlTimeout?.value ?: 60_000L)
                    put("eventsTimeout", config?.eventsTimeout?.value ?: 60_000L)
                    put("eventsMaxRetries", config?.eventsMaxRetries?.value ?: 100)
                    put("eventsRetryTimeout", config?.eventsRetryTimeout?.value ?: 120_000L)
                    put("eventsBackgroundUrlErrorsEnabled", config?.eventsBackgroundUrlErrorsEnabled?.value ?: false)
                    put("eventsErrorServerCallEnabled", config?.eventsErrorServerCallEnabled?.value ?: false)
                    put("eventsIsViewEnabled", config?.eventsIsViewEnabled?.value ?: false)
                    put("eventsTemplateReadyTimeout", config?.eventsTemplateReadyTimeout?.value ?: 5_000L)
                    put("prefetchFileRequestRetries", config?.prefetchFileRequestRetries?.value ?: 2)
                    put("prefetchFileRequestTimeout", config?.prefetchFileRequestTimeout?.value ?: 60_000L)
                    put("adCacheFileRequestRetries", config?.adCacheFileRequestRetries?.value ?: 4)
                    put("adCacheFileRequestTimeout", config?.adCacheFileRequestTimeout?.value ?: 120_000L)
                    // The OMID partner name and version default to fixed strings when they are not
                    // set remotely.
                    put("omidPartnerName", config?.omidPartnerName?.value ?: "Braviria")
                    put("omidPartnerVersion", config?.omidPartnerVersion?.value ?: "1.5.0")
                    (config?.omidExtra?.value ?: JSONObject()).keys().forEach {
                        put(it, (config?.omidExtra?.value ?: JSONObject())[it])
                    }
                }
            }
        }
    }
}
