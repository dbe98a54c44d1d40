/*
 * The common SDK error type. It stores a code through its parent, an optional cause, and a
 * message. The message comes from the argument first, then ErrorMessages, then a generic fallback
 * text.
 */
package com.braviria.internal;

import com.braviria.ads.AptErrorInternal;

/**
 * Error base type that always uses the domain "com.braviria".
 */
public abstract class AptErrorBase extends AptErrorInternal {
   public final String message;
   public final Throwable cause;
   public final String domain;

   // Bit 2 of the mask means "no message given"
   public AptErrorBase(String message, int code, int mask) {
      // Example: mask 6 has bit 2 set, so the passed message is dropped and the code's table text
      // is used. Mask 4 keeps the message.
      this(code, (mask & 2) != 0 ? null : message, null);
   }

   @Override
   public final Throwable getCause() {
      return this.cause;
   }

   @Override
   public final String getDomain() {
      return this.domain;
   }

   @Override
   public final String getMessage() {
      return this.message;
   }

   public AptErrorBase(int code, String message, Throwable cause) {
      super(code);
      this.cause = cause;
      this.domain = "com.braviria";
      // A null message falls back to the table. A code the table lacks, such as 12, gives "Unknown
      // Exception Code: 12".
      if (message == null) {
         message = (String)ErrorMessages.MESSAGES.get(code);
         if (message == null) {
            message = "Unknown Exception Code: " + code;
         }
      }

      this.message = message;
   }
}
