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
            val message = TriggerEventError(text, e)

            LogCategory.ADS.log(message, TriggerEventMessage(text))

            bridge.dispatch(NativeError(message, BitFlags.DEFAULT))
        }
    }
}
