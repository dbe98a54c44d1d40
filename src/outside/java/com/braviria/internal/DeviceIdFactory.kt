/*
 * Koin factory that builds a DeviceIdProvider from the scope's Context; any Throwable, including a
 * missing Context, is reported under CORE and yields null instead.
 */
package com.braviria.internal

import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceIdFactory : (Scope, ParametersHolder) -> DeviceIdProvider? {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceIdProvider? {
        return try {
            val context = scope.get<Context>()
            DeviceIdProvider(context)
        } catch (e: Throwable) {
            ErrorReporter.CORE.report(e, DeviceIdErrorMessage)
            null
        }
    }
}
