/*
 * An empty final class with no fields or methods.
 */
package com.braviria.internal;

public final class PlaceholderHolder {
}
