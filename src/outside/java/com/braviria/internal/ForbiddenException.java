/*
 * An HTTP error type fixed to status 403.
 */
package com.braviria.internal;

public final class ForbiddenException extends HttpErrorBase {
   public ForbiddenException() {
      super(403);
   }
}
