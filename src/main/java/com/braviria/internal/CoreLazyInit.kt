package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves CoreModule from the component's own scope when it has one, otherwise from the Koin root
 * scope.
 */
internal class CoreLazyInit(private val component: KoinComponent) : () -> CoreModule {
    override fun invoke(): CoreModule = if (component is KoinScopeComponent) {
        component.scope.get()
    } else {
        component.getKoin().scopeRegistry.rootScope.get<CoreModule>()
    }
}
