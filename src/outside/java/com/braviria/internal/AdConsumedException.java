/*
 * An error with code 12. Mask 4 lacks bit 2, so its fixed message is kept.
 */
package com.braviria.internal;

public final class AdConsumedException extends AptErrorBase {
   public AdConsumedException() {
      super("Advertising was consumed and can't be played again anymore.", 12, 4);
   }
}
