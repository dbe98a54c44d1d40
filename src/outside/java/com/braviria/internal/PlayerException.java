/*
 * An error with code 10018 whose message embeds the player's values, for example "what: 1, extra:
 * -1004".
 */
package com.braviria.internal;

public final class PlayerException extends AptErrorBase {
   public PlayerException(int what, int extra) {
      super("Player threw exception: what: " + what + ", extra: " + extra, 10018, 4);
   }
}
