package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition resolving all eight JsEnvironmentBridge arguments by type from the scope, so
 * each type needs a binding there.
 */
internal class ClientDefinition : Function2<Scope, ParametersHolder, JsEnvironmentBridge> {
    override fun invoke(p1: Scope, p2: ParametersHolder): JsEnvironmentBridge {
        return JsEnvironmentBridge(
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
        )
    }

    companion object {
        val instance = ClientDefinition()
    }
}
