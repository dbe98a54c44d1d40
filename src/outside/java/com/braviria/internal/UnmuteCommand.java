/*
 * A JS event with the fixed name unmute. EventRouter sends it for unmute events.
 */
package com.braviria.internal;

public final class UnmuteCommand extends JsEventBase {
   public UnmuteCommand() {
      super("unmute");
   }
}
