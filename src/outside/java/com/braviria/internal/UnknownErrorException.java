/*
 * An error with code 0 that keeps the given cause. A null message falls back to "Unknown Error
 * Occurred."
 */
package com.braviria.internal;

public final class UnknownErrorException extends AptErrorBase {
   public UnknownErrorException(String message, Exception cause) {
      super(0, message, cause);
   }
}
