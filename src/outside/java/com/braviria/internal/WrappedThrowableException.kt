/*
 * Wraps any Throwable as an error with code -1, using its message or an empty string when it has
 * none.
 */
package com.braviria.internal

internal class WrappedThrowableException(cause: Throwable) :
    ErrorBase(-1, cause.message.orEmpty(), cause)
