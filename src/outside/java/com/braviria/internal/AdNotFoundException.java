/*
 * An error with code 10003 that keeps its own text instead of that code's table entry.
 */
package com.braviria.internal;

public final class AdNotFoundException extends AptErrorBase {
   public AdNotFoundException() {
      super("Failed to retrieve the ad object.", 10003, 4);
   }
}
