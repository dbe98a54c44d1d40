/*
 * Supplies a single string as Koin parameters, building a new holder on each call.
 */
package com.braviria.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class KoinParametersProvider(val parameter: String) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder = parametersOf(parameter)
}
