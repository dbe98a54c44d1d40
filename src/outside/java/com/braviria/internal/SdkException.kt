/*
 * Error type that always reports code 19 with the given message and optional cause.
 */
package com.braviria.internal

internal class SdkException(message: String, cause: Exception?) :
    AptErrorBase(19, message, cause)
