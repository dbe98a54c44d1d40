/*
 * Turns an App Set ID result into a coroutine resumption, caching the ID on the provider first.
 */
package com.braviria.internal

import com.google.android.gms.appset.AppSetIdInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AppSetIdCallback(
    private val appSetHolder: AsidProvider,
    private val continuation: Continuation<MrgsDeviceIds?>,
) : (AppSetIdInfo) -> Unit {
    override fun invoke(appSetIdInfo: AppSetIdInfo) {
        // The ID is stored before resuming, so it is already cached when the suspended caller
        // continues.
        appSetHolder.cachedIds = MrgsDeviceIds(appSetIdInfo.id, false)
        continuation.resume(appSetHolder.cachedIds)
    }
}
