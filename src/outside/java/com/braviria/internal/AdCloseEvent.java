/*
 * A JS event that carries the fixed name adClose. PlayerEventCollector sends it for closed ads.
 */
package com.braviria.internal;

public final class AdCloseEvent extends JsEventBase {
   public AdCloseEvent() {
      super("adClose");
   }
}
