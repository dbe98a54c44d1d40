/*
 * A marker interface that declares no methods.
 */
package com.braviria.internal;

public interface EventMarker {
}
