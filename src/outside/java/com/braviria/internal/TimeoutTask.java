/*
 * A Runnable that raises a template timeout error for an ad session. It does nothing if the
 * session has finished or its activity is finishing.
 */
package com.braviria.internal;

import android.app.Activity;

public final class TimeoutTask implements Runnable {
   public final AdSession owner;
   public final long timeoutMillis;

   public TimeoutTask(AdSession owner, long timeoutMillis) {
      this.owner = owner;
      this.timeoutMillis = timeoutMillis;
   }

   @Override
   public final void run() {
      if (!this.owner.finished.get()) {
         Activity activity = this.owner.getActivity();
         // A null activity still counts as live, so the error is reported and dispatched in that
         // case too.
         if (activity == null || !activity.isFinishing()) {
            TemplateTimeoutException error = new TemplateTimeoutException(this.timeoutMillis);
            // The same error object goes first to the ads reporter and then to the session.
            ErrorReporter.ADS.report(error, new TimeoutCallback(error));
            this.owner.dispatch(error);
         }
      }
   }
}
