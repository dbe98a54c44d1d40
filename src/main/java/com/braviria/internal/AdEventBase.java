/*
 * An abstract base type that declares no fields or methods of its own.
 */
package com.braviria.internal;

public abstract class AdEventBase {
}
