/*
 * Looks up the list bound under the given qualifier each time it is invoked, using the component's
 * own scope when it has one and the root scope otherwise.
 */
package com.braviria.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.qualifier.Qualifier

internal class QualifiedListProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier
): () -> List<*> {

    override fun invoke(): List<*> {
        return if (component is KoinScopeComponent) {
            component.scope.get<List<*>>(qualifier = qualifier)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<List<*>>(qualifier = qualifier)
        }
    }
}
