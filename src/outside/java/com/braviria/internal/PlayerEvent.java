/*
 * An abstract base for player events, each holding an event source kind and a flag set.
 */
package com.braviria.internal;

public abstract class PlayerEvent {
   public final EventSource kind;
   public final BitFlags flags;

   public PlayerEvent(EventSource kind, BitFlags flags) {
      this.kind = kind;
      this.flags = flags;
   }
}
