package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a CoroutineScopeHolder from whatever the scope resolves for its one
 * constructor argument.
 */
internal class ServiceWrapperDefinition : Function2<Scope, ParametersHolder, CoroutineScopeHolder> {
    override fun invoke(p1: Scope, p2: ParametersHolder): CoroutineScopeHolder {
        return CoroutineScopeHolder(p1.get())
    }

    companion object {
        val instance = ServiceWrapperDefinition()
    }
}
