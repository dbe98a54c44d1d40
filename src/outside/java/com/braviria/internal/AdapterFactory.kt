/*
 * Koin definition factory that builds a PageTracker from two dependencies resolved by type from
 * the given scope; the parameters are not used.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AdapterFactory : (Scope, ParametersHolder) -> PageTracker {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PageTracker {
        return PageTracker(
            scope.get(),
            scope.get()
        )
    }
}
