package com.braviria.internal

/**
 * Switches the SDK's debug logging on and off.
 */
internal object DebugSettings {
    @Volatile
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled
}
