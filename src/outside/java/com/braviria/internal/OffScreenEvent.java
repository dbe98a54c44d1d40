/*
 * A JS event with the fixed name offScreen. It is sent when a ScreenHiddenEvent arrives.
 */
package com.braviria.internal;

public final class OffScreenEvent extends JsEventBase {
   public OffScreenEvent() {
      super("offScreen");
   }
}
