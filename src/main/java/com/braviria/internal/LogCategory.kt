package com.braviria.internal

import android.util.Log

/**
 * Debug log of one part of the SDK; messages are built only while DebugSettings is enabled.
 */
internal enum class LogCategory {
    CORE,
    ADAPTER;

    fun log(message: () -> String) {
        log(null, message)
    }

    fun log(error: Throwable?, message: () -> String) {
        if (DebugSettings.isEnabled()) {
            Log.d("Braviria-$name", message(), error)
        }
    }
}
