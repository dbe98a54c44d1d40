/*
 * Reports whether Huawei's advertising-ID client can be used: the identifier class must be
 * loadable and HMS must report itself available for the held context. Any failure is logged and
 * yields false instead of propagating.
 */
package com.braviria.internal

import com.huawei.hms.api.HuaweiApiAvailability

internal class HmsAdIdAvailabilityCheck(private val provider: ContextHolder) : () -> Boolean {
    override fun invoke(): Boolean {
        return try {
            try {
                // Checked first so that a missing ads identifier library returns false with a
                // class-not-found log rather than the generic exception log.
                Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
            } catch (e: Throwable) {
                LogCategory.CORE.logError(ClassNotFoundError("com.huawei.hms.ads.identifier.AdvertisingIdClient"))
                return false
            }

            // 0 is the success result code of the availability check
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(provider.context) == 0
        } catch (t: Throwable) {
            LogCategory.CORE.logError(ExceptionWrapper(t))
            false
        }
    }
}
