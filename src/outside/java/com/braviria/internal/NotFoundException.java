/*
 * An HTTP error type fixed to status 404.
 */
package com.braviria.internal;

public final class NotFoundException extends HttpErrorBase {
   public NotFoundException() {
      super(404);
   }
}
