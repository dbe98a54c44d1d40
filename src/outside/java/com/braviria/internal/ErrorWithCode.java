/*
 * An error with a caller-chosen message and code. A null message still falls back to the code's
 * table text.
 */
package com.braviria.internal;

public final class ErrorWithCode extends AptErrorBase {
   public ErrorWithCode(String message, int code) {
      super(message, code, 4);
   }
}
