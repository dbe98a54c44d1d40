package com.braviria.internal

import org.koin.core.Koin

/**
 * Gives the SDK's own Koin, which Braviria.initialize keeps in KoinApplicationHolder.
 */
internal object KoinHolder {
    fun koin(): Koin = (KoinApplicationHolder.koinApplication ?: error(ErrorMessages.MESSAGES[2] as String)).koin
}
