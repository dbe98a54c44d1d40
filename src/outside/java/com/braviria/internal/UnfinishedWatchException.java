/*
 * An error with code 10021 that carries its own fixed message.
 */
package com.braviria.internal;

public final class UnfinishedWatchException extends AptErrorBase {
   public UnfinishedWatchException() {
      super("Unfinished watching with unknown reason.", 10021, 4);
   }
}
