/*
 * Messages are lambdas, so their text is built only when a log call needs it.
 */
package com.braviria.internal

/**
 * Fixed log messages.
 */
internal object LogMessages {
    val FRAGMENT_LOAD_FAILED: () -> String = { "Couldn't load the fragment named in the extras" }
}
