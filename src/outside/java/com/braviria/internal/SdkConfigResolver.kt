/*
 * Returns the RemoteConfig bound in Koin, taken from the component's own scope when it is a scope
 * component, else from the root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class SdkConfigResolver(private val component: KoinComponent): () -> RemoteConfig {

    override fun invoke(): RemoteConfig {
        return if (component is KoinScopeComponent) {
            component.scope.get()
        } else {
            component.getKoin().scopeRegistry.rootScope.get()
        }
    }
}
