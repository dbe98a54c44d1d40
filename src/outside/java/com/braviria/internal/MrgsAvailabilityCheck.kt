/*
 * Reports whether the games.my.mrgs.MRGService class can be loaded; any throwable is logged as
 * ClassNotFoundError and gives false.
 */
package com.braviria.internal

internal class MrgsAvailabilityCheck : Function0<Boolean> {
    override fun invoke(): Boolean {
        return try {
            Class.forName("games.my.mrgs.MRGService")
            true
        } catch (e: Throwable) {
            SdkLogger.CORE.log(ClassNotFoundError("games.my.mrgs.MRGService"))
            false
        }
    }

    companion object {
        val instance = MrgsAvailabilityCheck()
    }
}
