/*
 * Produces a copy of the remote config JSON with some keys stripped and all other keys left as
 * received. The removed keys are the debug flags, API host and prefix, timeouts, retry counts,
 * event toggles and OMID partner fields.
 */
package com.braviria.internal

import org.json.JSONObject

internal class RemoteConfigSanitizer(private val config: RemoteConfig2) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Re-parsing the serialized text yields an independent object, so the removals below leave
        // config.json untouched.
        return JSONObject(config.json.toString()).apply {
            // JSONObject.remove on an absent key just returns null, so configs that lack some of
            // these keys pass through without error.
            remove("debugEnabled")
            remove("debugRemoteEnabled")
            remove("apiHost")
            remove("apiUrlPrefix")
            remove("sessionTimeout")
            remove("prefetchTimeout")
            remove("backgroundUrlTimeout")
            remove("eventsTimeout")
            remove("eventsMaxRetries")
            remove("eventsRetryTimeout")
            remove("eventsBackgroundUrlErrorsEnabled")
            remove("eventsErrorServerCallEnabled")
            remove("eventsIsViewEnabled")
            remove("prefetchFileRequestRetries")
            remove("prefetchFileRequestTimeout")
            remove("adCacheFileRequestRetries")
            remove("adCacheFileRequestTimeout")
            remove("omidPartnerName")
            remove("omidPartnerVersion")
            remove("eventsTemplateReadyTimeout")
        }
    }
}
