package com.braviria

import com.braviria.internal.AdsGlobals
import com.braviria.internal.KoinApplicationHolder

import kotlinx.coroutines.runBlocking

/** Puts the SDK singleton back to "not initialized", as a fresh process would have it. */
internal fun resetBraviria() {
    Braviria::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        .setBoolean(Braviria.instance, false)
    KoinApplicationHolder.koinApplication = null
}

/** Waits until the tasks queued so far on the SDK's one-at-a-time work dispatcher have run. */
internal fun drainWork() = runBlocking(AdsGlobals.workDispatcher.value) {}
