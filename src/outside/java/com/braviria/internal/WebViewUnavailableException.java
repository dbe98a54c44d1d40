/*
 * An error with code 20011 that keeps its own fixed message text.
 */
package com.braviria.internal;

public final class WebViewUnavailableException extends AptErrorBase {
   public WebViewUnavailableException() {
      super("WebView is not available on this device.", 20011, 4);
   }
}
