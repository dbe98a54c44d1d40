/*
 * Resolves the CoroutineScopeHolder on each call, from the component's own Koin scope if it has
 * one, otherwise from the root scope.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

internal class LaunchScopeProvider(private val component: KoinComponent): () -> CoroutineScopeHolder {
        override fun invoke(): CoroutineScopeHolder {
            return if (component is KoinScopeComponent) {
                component.scope.get()
            } else {
                component.getKoin().scopeRegistry.rootScope.get()
            }
        }
}
