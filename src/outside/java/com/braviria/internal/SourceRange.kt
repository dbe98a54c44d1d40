/*
 * Player event that carries an offset and a limit for its source.
 */
package com.braviria.internal

internal class SourceRange(source: EventSource, val offset: Int, val limit: Int) : PlayerEvent(source)
