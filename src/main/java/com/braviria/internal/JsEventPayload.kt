package com.braviria.internal

/**
 * One analytics event: its name and its values.
 */
internal class JsEventPayload(val name: String, val data: Map<String, Any>)
