package com.braviria.internal

/**
 * Supplies a message the mediation adapter logs.
 */
internal class AdapterLogMessage(private val message: String) : () -> String {
    override fun invoke(): String = message
}
