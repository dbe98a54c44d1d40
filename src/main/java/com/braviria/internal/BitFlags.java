/*
 * Wraps an int bit mask, and four shared instances each hold one single bit.
 */
package com.braviria.internal;

public final class BitFlags {
   public static final BitFlags flagBit2 = new BitFlags(2);
   public static final BitFlags flagBit4 = new BitFlags(4);
   public static final BitFlags flagBit8 = new BitFlags(8);
   public static final BitFlags flagBit16 = new BitFlags(16);
   public final int bits;

   public BitFlags(int bits) {
      this.bits = bits;
   }

   // Two flag sets are equal when they share at least one bit
   @Override
   public final boolean equals(Object other) {
      if (other instanceof BitFlags) {
         // Example: a set with bits 6 (2|4) gives 6 & 2 = 2, so it equals flagBit2. flagBit2 &
         // flagBit4 gives 0, so those two are not equal. The result depends on both operands
         // holding a common bit.
         if ((((BitFlags)other).bits & this.bits) != 0) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      return this.bits;
   }
}
