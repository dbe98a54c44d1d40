/*
 * A mutable holder that pairs a readiness flag and a JSON payload with two lists of pending events
 * and errors.
 */
package com.braviria.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AdPayload {
   public boolean ready;
   public JSONObject payload;
   public List pendingEvents;
   public List pendingErrors;

   /**
    * Both lists start empty rather than null, so callers can append to them right away.
    */
   public AdPayload() {
      super();
      this.pendingEvents = new ArrayList();
      this.pendingErrors = new ArrayList();
   }
}
