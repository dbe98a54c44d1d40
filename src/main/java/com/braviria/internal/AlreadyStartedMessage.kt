/*
 * Supplies a fixed message for repeated start calls as a shared function object.
 */
package com.braviria.internal

internal class AlreadyStartedMessage : Function0<String> {
    override fun invoke() = "Calling start multiple times."

    companion object {
        val instance = AlreadyStartedMessage()
    }
}
