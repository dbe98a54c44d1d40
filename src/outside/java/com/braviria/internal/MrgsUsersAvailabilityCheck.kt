/*
 * Checks that the games.my.mrgs.MRGSUsers class loads, returning false and logging a
 * ClassNotFoundError on any throwable.
 */
package com.braviria.internal

internal class MrgsUsersAvailabilityCheck : Function0<Boolean> {
    override fun invoke(): Boolean {
        return try {
            Class.forName("games.my.mrgs.MRGSUsers")
            true
        } catch (e: Throwable) {
            SdkLogger.CORE.log(ClassNotFoundError("games.my.mrgs.MRGSUsers"))
            false
        }
    }

    companion object {
        val instance = MrgsUsersAvailabilityCheck()
    }
}
