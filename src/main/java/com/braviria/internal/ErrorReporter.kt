package com.braviria.internal

import android.util.Log

/**
 * Reports errors of one part of the SDK to the log, whether debug logging is on or not.
 */
internal enum class ErrorReporter {
    CORE,
    ADS,
    NETWORK;

    fun report(error: Throwable, message: () -> String) {
        Log.e("Braviria-$name", message(), error)
    }
}
