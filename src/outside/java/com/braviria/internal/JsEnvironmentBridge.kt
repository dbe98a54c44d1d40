/*
 * Gives JavaScript in a WebView device, app, consent, session and remote-config values through
 * @JavascriptInterface methods, passing two names to BaseJsBridge. getConfig and getParameter map
 * a key string to a value and return it as text: Strings are wrapped in single quotes, other
 * values go through toString, and unknown keys or null values become "null". getConfig falls back
 * to built-in defaults when remote values are missing. The volume, safe-area and ready calls go
 * through the view model from viewModel() and fire events on it for errors and template readiness.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.webkit.JavascriptInterface
import com.braviria.BraviriaParams
import com.braviria.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

internal class JsEnvironmentBridge(
    private val params: BraviriaParams,
    private val config: RemoteConfig,
    private val appInfo: AppStorage,
    private val userInfo: NetworkMonitor,
    private val consentManager: ConsentManager,
    private val deviceInfo: DeviceInfo,
    private val networkStatsProvider: NetworkStatsProvider,
    private val sessionManager: AdCounterHolder,
) : BaseJsBridge("APTEnvAndroid", "APTEnv") {
    /**
     * Writes a message from the script through LogWriter, using the ADS reporter's tag and
     * formatting, and only when LogWriter is enabled. A timestamp of zero or below is replaced by
     * the current time, so 0 is logged at the moment of the call.
     */
    @JavascriptInterface
    fun debug(msg: String, timestamp: Long) {
        val ts = if (timestamp > 0) {
            timestamp
        } else {
            System.currentTimeMillis()
        }
        val reporter = ErrorReporter.ADS
        if (LogWriter.isEnabled()) {
            LogWriter.write(reporter.tag, Logger.Level.DEBUG, reporter.format(msg), ts)
        }
    }

    /**
     * Returns the music stream volume as a whole percentage of its maximum. For example, level 7
     * of max 15 gives 7 / 15 * 100 = 46.67, which is truncated to 46. If an exception is thrown,
     * it is logged, fired on the view model as a SYSTEM_VOLUME NativeError, and the method answers
     * 100.
     */
    @JavascriptInterface
    fun getSystemVolume(): Int {
        // viewModel() is called before the try, so an exception from it is not caught here and
        // gets no fallback.
        val viewModel = viewModel()
        val vol: Int = try {
            val audioManager = viewModel.getApplication<Application>()
                .getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat() * 100).toInt()
        } catch (e: Exception) {
            val error = UnexpectedError(e)
            ErrorReporter.ADS.error(error) { "Failed to read system volume" }
            viewModel.fire(NativeError(error, NativeErrorType.SYSTEM_VOLUME))
            100
        }

        return vol
    }

    /**
     * Each key reads its remote value, or the default shown beside it when config.values or that
     * entry is null. A few keys delegate to RemoteConfig methods. For example, with no remote
     * values "eventsMaxRetries" returns the text "100".
     */
    @JavascriptInterface
    fun getConfig(name: String): String {
        return when (name) {
            "adCacheFileRequestRetries" -> config.values?.adCacheFileRequestRetries?.value ?: 4
            "adCacheFileRequestTimeout" -> config.values?.adCacheFileRequestTimeout?.value ?: 120_000

            "backgroundUrlTimeout" -> config.values?.backgroundUrlTimeout?.value ?: 60_000

            "prefetchTimeout" -> config.prefetchTimeout()
            "prefetchFileRequestTimeout" -> config.values?.prefetchFileRequestTimeout?.value ?: 60_000
            "prefetchFileRequestRetries" -> config.values?.prefetchFileRequestRetries?.value ?: 2

            "sessionTimeout" -> config.sessionTimeout()

            "eventsIsViewEnabled" -> config.values?.eventsIsViewEnabled?.value ?: false
            "eventsTimeout" -> config.values?.eventsTimeout?.value ?: 60_000
            "eventsErrorServerCallEnabled" -> config.values?.eventsErrorServerCallEnabled?.value ?: false
            "eventsMaxRetries" -> config.values?.eventsMaxRetries?.value ?: 100
            "eventsRetryTimeout" -> config.values?.eventsRetryTimeout?.value ?: 120_000
            "eventsBackgroundUrlErrorsEnabled" -> config.values?.eventsBackgroundUrlErrorsEnabled?.value ?: false

            "apiUrlPrefix" -> config.apiUrlPrefix()
            "apiHost" -> config.apiHost()
            "debugEnabled" -> config.debugEnabled()
            "debugRemoteEnabled" -> config.values?.debugRemoteEnabled?.value ?: false
            else -> {
                // An unknown name is logged as a warning and answered with null, which the
                // trailing toString turns into the text "null".
                ErrorReporter.ADS.warn { "Unknown config name: $name" }
                null
            }
        }.let {
            // Only String values get quotes, so "abc" comes back as "'abc'". Numbers and booleans
            // keep their plain form, so false comes back as "false".
            when (it) {
                is String -> "'$it'" // string value should be quoted for JS
                else -> it
            }.toString()
        }
    }

    /**
     * Results are formatted as in getConfig. Limit-ad-tracking keys answer true when no provider
     * exists for that id source. The install timestamp is divided by 1000, so 123456 becomes 123,
     * while the missing-value marker -1 is passed through unchanged. tcfConsentString falls back
     * to IABConsent_ConsentString, and deviceMrgsId falls back to the advertising-id store. Absent
     * consent preferences yield "null", and absent network timestamps yield 0.
     */
    @JavascriptInterface
    fun getParameter(name: String): String {
        return when (name) {
            "appBundle" -> appInfo.bundle.value
            "appVersion" -> appInfo.version.value
            "appBuild" -> appInfo.build.value
            "appLang" -> appInfo.language.value
            "appInstallerName" -> appInfo.installerName.value
            "appInstallTimestamp" -> appInfo.preferences.value.getLong("appInstallTimestamp", -1L)
                .let { if (it != -1L) it / 1000 else it }
            "idAppUser" -> userInfo.appUserId()
            "idAppUserMyGames" -> userInfo.myGamesUserId()
            "idAppInstance" -> appInfo.instanceId.value
            "appUserAge" -> userInfo.age
            "appUserGender" -> userInfo.gender.id
            "appUserEmail" -> userInfo.email
            "appLatStatus" -> deviceInfo.advertisingIds.providers[IdSource.GAID]?.isLimitAdTracking() ?: true
            "appLatStatusAf" -> deviceInfo.advertisingIds.providers[IdSource.AFID]?.isLimitAdTracking() ?: true
            "appLatStatusHms" -> deviceInfo.advertisingIds.providers[IdSource.OAID]?.isLimitAdTracking() ?: true

            "consentString" -> params.consentString
            "usPrivacyConsentString" -> consentManager.preferences.value.getString(
                "IABUSPrivacy_String",
                null,
            )
            "gppConsentString" -> consentManager.preferences.value.getString("IABGPP_HDR_GppString", null)
            "gppSectionsApplies" -> consentManager.preferences.value.getString(
                "IABGPP_GppSID",
                null,
            )
            "sectionsApplies" -> params.sectionsApplies
            "gdprApplies" -> params.gdprApplies
            "tcfGdprApplies" -> consentManager.tcfGdprApplies()
            "tcfConsentString" -> consentManager.preferences.value.getString("IABTCF_TCString", null)
                ?: consentManager.preferences.value.getString("IABConsent_ConsentString", null)

            "deviceOaid" -> deviceInfo.advertisingIds.getId(IdSource.OAID)
            "deviceAsid" -> deviceInfo.advertisingIds.getId(IdSource.ASID)
            "deviceImei" -> params.deviceImei
            "deviceMac" -> params.deviceMac
            "deviceGaid" -> deviceInfo.advertisingIds.getId(IdSource.GAID)
            "deviceAfid" -> deviceInfo.advertisingIds.getId(IdSource.AFID)
            "deviceOdid" -> deviceInfo.advertisingIds.getId(IdSource.ODID)
            "deviceAndroidId" -> params.deviceAndroidId
            "deviceMrgsId" -> deviceInfo.params.getMrgsDeviceId()
                ?: deviceInfo.advertisingIds.getId(IdSource.MRGS_DEVICE_ID)

            "deviceHasGms" -> deviceInfo.advertisingIds.isAvailable(IdSource.GAID)
            "deviceHasHms" -> deviceInfo.advertisingIds.isAvailable(IdSource.OAID)
            "deviceHasAf" -> deviceInfo.advertisingIds.isAvailable(IdSource.AFID)

            "deviceIsRooted" -> deviceInfo.isRooted.value
            "deviceUserAgent" -> deviceInfo.userAgent()
            "deviceScreenOrientation" -> ScreenOrientation.of(deviceInfo.context.resources).value
            "deviceScreenWidth" -> deviceInfo.screenWidth.value
            "deviceScreenHeight" -> deviceInfo.screenHeight.value
            "deviceScreenDensity" -> deviceInfo.screenDensity.value
            "deviceHasTouchscreen" -> deviceInfo.hasTouchscreen.value
            "deviceUiMode" -> deviceInfo.uiMode()

            "deviceOperatorName" -> deviceInfo.operatorName.value
            "deviceOperatorPlmn" -> deviceInfo.operatorPlmn.value
            "osName" -> "Android"
            "osVersion" -> deviceInfo.osVersion.value
            "osLang" -> deviceInfo.osLanguage.value
            "osTimezone" -> deviceInfo.timezone.value

            "deviceConnectionType" -> deviceInfo.connectionType()
            "deviceCellConnectionType" -> deviceInfo.cellConnectionType()
            "deviceManufacturer" -> deviceInfo.manufacturer.value
            "deviceModel" -> deviceInfo.model.value

            "idSession" -> sessionManager.session.id
            "sessionStart" -> sessionManager.session.start
            "sessionAdsErrors" -> sessionManager.session.adsErrors
            "sessionAdsShown" -> sessionManager.session.adsShown
            "sessionAdsAvgPrice" -> sessionManager.session.adsAvgPrice
            "sessionAdsMaxPrice" -> sessionManager.session.adsMaxPrice

            "tsLastServer" -> networkStatsProvider.preferences.value.getLong(
                "tsLastServer",
                0,
            )
            "tsLastClient" -> networkStatsProvider.preferences.value.getLong(
                "tsLastClient",
                0,
            )

            "sdkVersion" -> "0.0.7"
            "sdkVersionCode" -> 7
            else -> {
                // As in getConfig, an unknown name is warned about and becomes the text "null".
                ErrorReporter.ADS.warn { "Unknown parameter name: $name" }
                null
            }
        }.let {
            when (it) {
                is String -> "'$it'" // string value should be quoted for JS
                else -> it
            }.toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getScreenSafeAreas(): String {
        val safeAreas = viewModel().safeAreas
        val obj = JSONObject().apply {
            put("top", safeAreas.top)
            put("right", safeAreas.right)
            put("bottom", safeAreas.bottom)
            put("left", safeAreas.left)
        }
        return obj.toString()
    }

    /**
     * Fires a new AptTemplateReady event on the view model on every call, so repeated calls fire
     * repeated events.
     */
    @JavascriptInterface
    fun templateReady() {
        viewModel().fire(AptTemplateReady())
    }
}
