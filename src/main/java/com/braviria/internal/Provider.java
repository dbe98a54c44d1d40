/*
 * A single-method interface that returns an untyped Object each time it is called.
 */
package com.braviria.internal;

public interface Provider {
   Object provide();
}
