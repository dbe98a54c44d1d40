/*
 * Passes to the wrapped collector only the PlayerEvents whose kind is EventSource.JS, and drops
 * every other event.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class JsSourceFilter(
    private val collector: FlowCollector<PlayerEvent>,
) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        if (value.kind == EventSource.JS) {
            collector.emit(value)
        }
    }
}
