/*
 * Lazily supplies a fixed error message about the user agent.
 */
package com.braviria.internal

internal object UserAgentErrorMessage : () -> String {
    override fun invoke() = "Couldn't get user agent"
}
