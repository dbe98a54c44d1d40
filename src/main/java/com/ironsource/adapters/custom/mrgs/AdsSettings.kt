package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.content.res.Configuration
import games.my.mrgs.MRGSDevice

/**
 * Builds the settings an advert loads with (the device id and the activity's orientation) and
 * hands them to the callback on the UI thread; the caller adds its own keys before loading.
 */
internal fun createAdsSettings(activity: Activity, callback: (MutableMap<String, String>) -> Unit) {
    val orientation =
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
    MRGSDevice.getInstance().getOpenUDID { deviceId ->
        callback(mutableMapOf("deviceId" to deviceId, "orientation" to orientation))
    }
}
