/*
 * Koin definition that builds a JsEnvironmentBridge, resolving all eight of its constructor
 * arguments from the given scope by type; the companion exposes one shared instance.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ClientDefinition : Function2<Scope, ParametersHolder, JsEnvironmentBridge> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JsEnvironmentBridge {
        // Passed parameters are ignored, so every argument must be registered in the scope or the
        // Koin get call fails.
        return JsEnvironmentBridge(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )
    }

    companion object {
        val instance = ClientDefinition()
    }
}
