/*
 * An empty final class with no state, so any two instances are unequal under equals.
 */
package com.braviria.internal;

public final class InterstitialAdKey {
}
