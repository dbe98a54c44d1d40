/*
 * JavaScript event named orientationChange whose payload carries both the orientation and the
 * exact orientation values.
 */
package com.braviria.internal

internal class OrientationChangeEvent(event: OrientationEventData) : JsEventBase("orientationChange") {
    init {
        payload.put("orientation", event.orientation.value)
        payload.put("exactOrientation", event.exactOrientation.value)
    }
}
