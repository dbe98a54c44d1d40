/*
 * An HTTP error type fixed to status 500.
 */
package com.braviria.internal;

public final class ServerErrorException extends HttpErrorBase {
   public ServerErrorException() {
      super(500);
   }
}
