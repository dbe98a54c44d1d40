package com.braviria.internal

/**
 * Supplies the message logged when an impression arrives before the SDK has started.
 */
internal object ImpressionNotInitializedMessage : () -> String {
    override fun invoke(): String = "Impression dropped: Braviria is not initialized"
}
