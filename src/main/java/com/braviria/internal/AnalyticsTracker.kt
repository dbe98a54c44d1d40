/*
 * Turns each event into a JSON body of app key, name and data, then posts it in a coroutine so
 * track returns at once. Any failure of the request, including an answer outside 200..299, goes to
 * the network error reporter and is not retried.
 */
package com.braviria.internal

import com.braviria.BraviriaConfig

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Sends analytics events to the ad server's events endpoint at config.apiHost, one POST of JSON
 * per event, on the work dispatcher.
 */
internal class AnalyticsTracker(private val config: BraviriaConfig, private val appKey: String) {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later events still launch;
     * the work dispatcher runs the sends one at a time.
     */
    private val scope = CoroutineScope(SupervisorJob() + CoroutineName("AnalyticsTracker") + AdsGlobals.workDispatcher.value)

    fun track(event: JsEventPayload) {
        // Read once into a local so a concurrent change to the volatile setting can't differ
        // between the null check and the URL.
        val host = config.apiHost
        if (host == null) {
            LogCategory.CORE.log { "No apiHost set, event ${event.name} dropped" }
            return
        }
        val body = JSONObject()
            .put("appKey", appKey)
            .put("name", event.name)
            .put("data", JSONObject(event.data))
            .toString()
        scope.launch {
            try {
                val connection = URL("https://$host/events").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    if (connection.responseCode !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode}")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ErrorReporter.NETWORK.report(e) { "Couldn't send event ${event.name}" }
            }
        }
    }
}
