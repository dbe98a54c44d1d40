/*
 * Each call wraps the flow the store holds at that moment as a read-only SharedFlow, so consumers
 * can collect from it but cannot emit.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class SharedEventsFlowProvider(private val store: SharedEventsStore) :
    () -> SharedFlow<*> {
    override fun invoke(): SharedFlow<*> = store.eventsFlow.value.asSharedFlow()
}
