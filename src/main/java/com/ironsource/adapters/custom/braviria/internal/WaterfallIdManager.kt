/*
 * Lazily creates one random UUID string and returns that same value to every caller until reset
 * clears it.
 */
package com.ironsource.adapters.custom.braviria.internal

import java.util.UUID

internal class WaterfallIdManager {
    @Volatile
    private var uuid: UUID? = null

    fun getOrCreate() =
        (uuid ?: synchronized(this) {
            // Rechecked under the lock so two racing first callers can't each create a UUID.
            uuid ?: run {
                uuid = UUID.randomUUID()
                uuid
            }
        })?.toString()

    fun reset() {
        if (uuid != null) {
            synchronized(this) {
                uuid = null
            }
        }
    }
}
