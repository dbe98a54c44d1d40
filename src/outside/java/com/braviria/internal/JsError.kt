/*
 * Player event from the JavaScript side that carries no flags.
 */
package com.braviria.internal

internal class JsError : PlayerEvent(EventSource.JS, null)
