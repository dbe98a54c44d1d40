/*
 * Koin factory that collects whichever identifier providers are bound in the scope into a map
 * keyed by IdSource and wraps it in IdProviders. Each lookup uses getOrNull, so unbound providers
 * are simply left out, and with none bound the map is empty.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object IdProvidersFactory : (Scope, ParametersHolder) -> IdProviders {
    override fun invoke(scope: Scope, parameters: ParametersHolder): IdProviders {
        val providers = mutableMapOf<IdSource, Any>()

        scope.getOrNull<GaidProvider>()?.let { gaid -> providers[IdSource.GAID] = gaid }
        scope.getOrNull<ContextHolder>()?.let { oaid -> providers[IdSource.OAID] = oaid }
        scope.getOrNull<AfidProvider>()?.let { afid -> providers[IdSource.AFID] = afid }
        scope.getOrNull<AsidProvider>()?.let { asid -> providers[IdSource.ASID] = asid }
        scope.getOrNull<OdidProvider>()?.let { odid -> providers[IdSource.ODID] = odid }
        scope.getOrNull<DeviceIdProvider>()?.let { mrgs -> providers[IdSource.MRGS_DEVICE_ID] = mrgs }

        return IdProviders(providers)
    }
}
