/*
 * A JS event with the fixed name mute. EventRouter sends it for mute events.
 */
package com.braviria.internal;

public final class MuteCommand extends JsEventBase {
   public MuteCommand() {
      super("mute");
   }
}
