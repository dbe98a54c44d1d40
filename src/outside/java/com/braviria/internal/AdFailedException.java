/*
 * An error with code 14 that keeps its own fixed message text.
 */
package com.braviria.internal;

public final class AdFailedException extends AptErrorBase {
   public AdFailedException() {
      super("Advertising failed an can't be played anymore.", 14, 4);
   }
}
