/*
 * Singleton supplier of the fixed log text for a failed storage read.
 */
package com.braviria.internal

internal object StorageReadErrorMessage : () -> String {
    override fun invoke(): String {
        return "Couldn't read message from storage"
    }
}
