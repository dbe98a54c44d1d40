/*
 * A JS event with the fixed name load. EventRouter sends it for load events.
 */
package com.braviria.internal;

public final class LoadCommand extends JsEventBase {
   public LoadCommand() {
      super("load");
   }
}
