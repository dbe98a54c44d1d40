/*
 * An empty abstract type with no fields or methods.
 */
package com.braviria.internal;

public abstract class LogLevelMapping {
}
