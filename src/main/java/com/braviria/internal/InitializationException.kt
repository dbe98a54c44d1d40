package com.braviria.internal

/**
 * Thrown when the SDK can't start, for example with a malformed app key.
 */
public class InitializationException(message: String?, cause: Throwable? = null) : Exception(message, cause)
