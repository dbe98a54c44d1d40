/*
 * Supplies the AdCounterHolder for a lazy property: a scope-owning component resolves it from its
 * own scope, and any other component from Koin's root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class ComponentScopeLookup(private val component: KoinComponent) : () -> AdCounterHolder {
    override fun invoke(): AdCounterHolder = if (component is KoinScopeComponent) {
        component.scope.get()
    } else {
        component.getKoin().scopeRegistry.rootScope.get<AdCounterHolder>()
    }
}
