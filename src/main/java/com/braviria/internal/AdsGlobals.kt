package com.braviria.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatchers shared by the SDK; the work dispatcher runs one task at a time off the main thread.
 */
internal object AdsGlobals {
    val workDispatcher: Lazy<CoroutineDispatcher> = lazy { Dispatchers.IO.limitedParallelism(1) }
}
