package com.braviria.internal

/**
 * Supplies the message of an error the mediation adapter logs.
 */
internal class AdapterErrorMessage(private val message: String) : () -> String {
    override fun invoke(): String = "Adapter error: $message"
}
