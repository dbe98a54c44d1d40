/*
 * Flow collector that passes each emitted JavaScript event to the handler, one at a time and in
 * emission order.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class JsEventCollector(private val handler: JsEventHandler) : FlowCollector<JsEventBase> {
    override suspend fun emit(value: JsEventBase) {
        handler.onEvent(value)
    }
}
