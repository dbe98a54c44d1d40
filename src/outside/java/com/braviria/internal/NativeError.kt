/*
 * Player event from the native side that carries an error and optional flags.
 */
package com.braviria.internal

import com.braviria.ads.AptError

internal class NativeError(
    error: AptErrorBase,
    flags: BitFlags?
) : PlayerEvent(EventSource.NATIVE, flags) {
    val error: AptError = error
}
