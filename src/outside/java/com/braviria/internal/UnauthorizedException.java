/*
 * An HTTP error type fixed to status 401.
 */
package com.braviria.internal;

public final class UnauthorizedException extends HttpErrorBase {
   public UnauthorizedException() {
      super(401);
   }
}
