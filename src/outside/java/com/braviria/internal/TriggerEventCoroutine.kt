/*
 * Runs one event send on the event dispatcher and, if it throws, logs the failure and reports it
 * through the bridge instead of rethrowing.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

/**
 * Sends one event to the JS service on the event dispatcher.
 */
internal class TriggerEventCoroutine(private val bridge: JsBridge, private val event: JsEventPayload) {
    suspend fun run() {
        try {
            withContext(AdsGlobals.eventDispatcher.value) {
                SendEventTask(bridge.serviceHolder.service, event).invoke(this)
            }
        } catch (e: Exception) {
            val text = "Couldn't triggerEvent: $event"
            val error = TriggerEventError(text, e)

            LogCategory.ADS.log(error, TriggerEventMessage(text))

            // Errors never leave run; this dispatch is how the bridge learns of them.
            bridge.dispatch(NativeError(error, BitFlags.DEFAULT))
        }
    }
}
