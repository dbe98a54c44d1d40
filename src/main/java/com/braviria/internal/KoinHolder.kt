package com.braviria.internal

import org.koin.core.Koin

/**
 * Gives the SDK's own Koin, which Braviria.initialize keeps in KoinHolder2.
 */
internal object KoinHolder {
    fun koin(): Koin = (KoinHolder2.koinApplication ?: error(ErrorMessages.MESSAGES[2] as String)).koin
}
