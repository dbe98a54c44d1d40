package com.braviria.internal

/**
 * Thrown by AppKeyValidator for a key it rejects; the message says why.
 */
internal class AppKeyException(message: String, cause: Throwable? = null) : Exception(message, cause)
