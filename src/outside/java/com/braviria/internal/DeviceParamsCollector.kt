/*
 * Gathers app, device, consent, session and advertising-id data into a flat key-value map and
 * attaches it, with the app key and a device id, to a config source. resolveConfig is the entry
 * point: custom-URL sources pass through untouched, while others get a JSON body built from
 * collectParams. Values are read through the injected storage, device, consent and session objects
 * on each call, so every map reflects their state at that moment. Each advertising id is fetched
 * only when its source reports itself available.
 */
package com.braviria.internal

import com.braviria.BraviriaParams

internal class DeviceParamsCollector(
    val appKey: String,
    val config: RemoteConfig,
    val params: BraviriaParams,
    val appInfo: AppStorage,
    val deviceInfo: DeviceInfo,
    val userInfo: NetworkMonitor,
    val consentManager: ConsentManager,
    val sessionProvider: PlatformManager,
    val networkStatsProvider: NetworkStatsProvider,
) {
    /**
     * Returns either the same source or the result of source.json, whose builder receives the app
     * key, the collected map and the device id pair.
     */
    suspend fun resolveConfig(source: ConfigSource): ConfigSource = when (source.mode) {
        // Custom-URL sources are returned as they are, with no parameters collected or attached.
        ConfigMode.CUSTOM_URL -> source
        else -> {
            val params = collectParams()
            val cachedDeviceIds = deviceInfo.mrgsDeviceIds
            val cachedDeviceId = cachedDeviceIds.mrgsDeviceId
            // A cached id is reused with the flag false; otherwise the id provider is asked, and
            // its result may be null.
            val mrgsDeviceId = if (cachedDeviceId != null) {
                MrgsDeviceIds(cachedDeviceId, false)
            } else {
                deviceInfo.idProviders.fetch<MrgsDeviceIds>(IdSource.MRGS_DEVICE_ID)
            }
            source.json {
                appKey(appKey)
                params(params)
                mrgsDeviceId(mrgsDeviceId)
            }
        }
    }

    /**
     * Builds a fresh map on each call; buildMap keeps insertion order, so keys appear in the order
     * they are put here.
     */
    suspend fun collectParams(): Map<String, Any?> = buildMap {
        // The SDK version is hard-coded twice, as a display string and as an integer code.
        put("sdkVersion", "0.0.7")
        put("sdkVersionCode", 7)
        put("appBundle", appInfo.bundle.value)
        put("appInstallerName", appInfo.installerName.value)
        put("idAppInstance", appInfo.appInstanceId.value)

        // Stored in milliseconds, reported in seconds
        val ts = appInfo.prefsProvider.value.getLong(
            "appInstallTimestamp", -1L
        )
        // -1 marks a missing timestamp and is passed through unchanged; otherwise integer division
        // drops the remainder, e.g. 5500 ms becomes 5.
        put("appInstallTimestamp", if (ts != -1L) ts / 1000 else ts)

        put("appVersion", appInfo.version.value)
        put("appBuild", appInfo.build.value)
        put("appLang", appInfo.lang.value)

        put("deviceModel", deviceInfo.model.value)
        put("deviceManufacturer", deviceInfo.manufacturer.value)

        put("deviceScreenHeight", deviceInfo.screenHeight.value)
        put("deviceScreenWidth", deviceInfo.screenWidth.value)
        put("deviceHasTouchscreen", deviceInfo.hasTouchscreen.value)
        put("deviceScreenDensity", deviceInfo.density.value)

        put("osName", "Android")
        put("deviceIsRooted", deviceInfo.isRooted.value)
        put("deviceUserAgent", deviceInfo.userAgent())
        put("deviceOperatorName", deviceInfo.operatorName.value)
        put("deviceOperatorPlmn", deviceInfo.operatorPlmn.value)

        put("osVersion", deviceInfo.osVersion.value)
        put("osLang", deviceInfo.osLang.value)
        put("osTimezone", deviceInfo.osTimezone.value)

        // Orientation comes from the context's current resources, so it reflects the configuration
        // at call time.
        put("deviceScreenOrientation", ScreenInfo.from(deviceInfo.context.resources).orientation)
        put("deviceConnectionType", deviceInfo.connectionType())
        put("deviceCellConnectionType", deviceInfo.cellConnectionType())

        put("deviceUiMode", deviceInfo.uiMode())
        put("webviewEnabled", deviceInfo.webviewEnabled())

        put("tcfGdprApplies", consentManager.tcfApplies())

        // IAB consent values are read from the consent manager's preferences, and a missing key
        // becomes an empty string instead of null.
        with(consentManager) {
            with(prefs.value) {
                put("gppSectionsApplies", getString("IABGPP_GppSID", null).orEmpty())
                put("usPrivacyConsentString", getString("IABUSPrivacy_String", null).orEmpty())
                // The IABTCF key is preferred; the IABConsent key is read only as a fallback when
                // the first one is absent.
                put(
                    "tcfConsentString",
                    (getString("IABTCF_TCString", null) ?: getString("IABConsent_ConsentString", null))
                        .orEmpty()
                )
                put("gppConsentString", getString("IABGPP_HDR_GppString", null).orEmpty())
            }
        }

        // provide() is cast to RevenueStats, whose fields fill all six session keys.
        val sessionData = sessionProvider.provide() as RevenueStats
        put("idSession", sessionData.sessionId)
        put("sessionStart", sessionData.start)
        put("sessionAdsShown", sessionData.adsShown)
        put("sessionAdsErrors", sessionData.adsErrors)
        put("sessionAdsMaxPrice", sessionData.maxPrice)
        put("sessionAdsAvgPrice", sessionData.avgPrice)

        put("tsLastServer", networkStatsProvider.serverTimestamp())
        put("tsLastClient", networkStatsProvider.clientTimestamp())

        with(deviceInfo.idProviders) {
            // Availability of the GAID source is reported as deviceHasGms, and GAID and ASID are
            // fetched only when it is true.
            val gmsAvailable = isAvailable(IdSource.GAID)
            put("deviceHasGms", gmsAvailable)

            if (gmsAvailable) {
                val gaidResult = fetch<MrgsDeviceIds>(IdSource.GAID)
                // A null fetch result leaves the id and latStatus keys out of the map entirely
                // instead of storing null.
                if (gaidResult != null) {
                    put("deviceGaid", gaidResult.id)
                    put("appLatStatus", gaidResult.latStatus)
                }

                val asidResult = fetch<MrgsDeviceIds>(IdSource.ASID)
                if (asidResult != null) {
                    put("deviceAsid", asidResult.id)
                }
            }

            // OAID availability works the same way: it sets deviceHasHms and gates fetching both
            // OAID and ODID.
            val hmsEnabled = isAvailable(IdSource.OAID)
            put("deviceHasHms", hmsEnabled)

            if (hmsEnabled) {
                val oaidResult = fetch<MrgsDeviceIds>(IdSource.OAID)
                if (oaidResult != null) {
                    put("deviceOaid", oaidResult.id)
                    put("appLatStatusHms", oaidResult.latStatus)
                }

                val odidResult = fetch<MrgsDeviceIds>(IdSource.ODID)
                if (odidResult != null) {
                    put("deviceOdid", odidResult.id)
                }
            }

            val afEnable = isAvailable(IdSource.AFID)
            put("deviceHasAf", afEnable)
            // Returning from the buildMap lambda ends collection, so when AFID is unavailable the
            // map ends with deviceHasAf set to false.
            if (!afEnable) return@buildMap

            val afidResult = fetch<MrgsDeviceIds?>(IdSource.AFID)
            if (afidResult != null) {
                put("deviceAfid", afidResult.id)
                put("appLatStatusAf", afidResult.latStatus)
            }
        }
    }
}
