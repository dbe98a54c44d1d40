/*
 * Koin definition factory that builds a DeviceParamsCollector. Most constructor arguments are
 * resolved by type from the scope, and the first is a string-qualified value.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ClientFactory : (Scope, ParametersHolder) -> DeviceParamsCollector {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceParamsCollector {
        return createClient(scope, parameters)
    }

    /**
     * Called each time the session provider lambda runs, so the stats come from whichever
     * AdCounterHolder the scope gives at that moment, not when the collector was built.
     */
    private fun getStats(scope: Scope): RevenueStats {
        return scope.get<AdCounterHolder>().revenueStats
    }

    private fun createClient(
        scope: Scope,
        parameters: ParametersHolder
    ): DeviceParamsCollector {
        return DeviceParamsCollector(
            scope.get(qualifier = QualifierHolder.stringQualifier),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            sessionProvider = {
                getStats(scope)
            },
            networkStatsProvider = scope.get(),
        )
    }
}
