/*
 * Lazily builds a log line with a tracked event's name and params.
 */
package com.braviria.internal

internal class TrackEventMessage(private val event: JsEventPayload) : () -> String {
    override fun invoke(): String {
        return "Tracking event with name: ${event.name}, params: ${event.params}"
    }
}
