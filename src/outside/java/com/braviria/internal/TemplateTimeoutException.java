/*
 * An error with code 10019 that names the wait, for example "Template didn't respond for 5000ms".
 */
package com.braviria.internal;

public final class TemplateTimeoutException extends AptErrorBase {
   public TemplateTimeoutException(long timeoutMillis) {
      super("Template didn't respond for " + timeoutMillis + "ms", 10019, 4);
   }
}
