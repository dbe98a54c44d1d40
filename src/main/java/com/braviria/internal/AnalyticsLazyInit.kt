package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves AnalyticsTracker from the component's own scope when it has one, otherwise from the Koin
 * root scope.
 */
internal class AnalyticsLazyInit(private val component: KoinComponent) : () -> AnalyticsTracker {
    override fun invoke(): AnalyticsTracker = if (component is KoinScopeComponent) {
        component.scope.get()
    } else {
        component.getKoin().scopeRegistry.rootScope.get<AnalyticsTracker>()
    }
}
