/*
 * An error with code 2. Its message is null and mask 6 drops it anyway, so the text comes from
 * ErrorMessages.
 */
package com.braviria.internal;

public final class GenericErrorException extends AptErrorBase {
   public GenericErrorException() {
      super(null, 2, 6);
   }
}
