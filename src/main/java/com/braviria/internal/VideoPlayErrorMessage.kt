/*
 * Supplies the fixed message text for a failed video playback.
 */
package com.braviria.internal

internal class VideoPlayErrorMessage : () -> String {
    override fun invoke(): String = "Couldn't play video"
}
