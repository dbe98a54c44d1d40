/*
 * A JS event with the fixed name onScreen. It is sent when a ScreenShownEvent arrives.
 */
package com.braviria.internal;

public final class OnScreenEvent extends JsEventBase {
   public OnScreenEvent() {
      super("onScreen");
   }
}
