/*
 * Gathers text in two builders, with flags for started and flushed. Flushing reports the trimmed
 * pending text to the network error reporter.
 */
package com.braviria.internal;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.StringsKt;

public final class TextBuffer {
   public final StringBuilder textBuilder = new StringBuilder();
   public final StringBuilder pendingText = new StringBuilder();
   public final AtomicBoolean started = new AtomicBoolean(false);
   public final AtomicBoolean flushed = new AtomicBoolean(false);

   public final void flush() {
      // compareAndSet lets only the first call report, even across threads. Later calls do
      // nothing, even if more text was added.
      if (this.flushed.compareAndSet(false, true)) {
         String text = StringsKt.trim(this.pendingText).toString();
         // Text made only of whitespace trims to empty and is not reported.
         if (text.length() > 0) {
            ErrorReporter.NETWORK.report(new NetworkMessage(text));
         }
      }
   }
}
