/*
 * Koin definition that builds a CoroutineScopeHolder from one dependency resolved in the scope,
 * ignoring passed parameters; one shared instance exists.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ServiceWrapperDefinition : Function2<Scope, ParametersHolder, CoroutineScopeHolder> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CoroutineScopeHolder {
        return CoroutineScopeHolder(scope.get())
    }

    companion object {
        val instance = ServiceWrapperDefinition()
    }
}
