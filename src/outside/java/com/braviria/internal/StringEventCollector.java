/*
 * A flow collector that wraps each emitted string in a TextEvent and dispatches it to the ad
 * session.
 */
package com.braviria.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StringEventCollector implements FlowCollector {
   public final AdSession target;

   public StringEventCollector(AdSession target) {
      this.target = target;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      // A value that is not a String makes the cast throw. A null passes the cast and is wrapped
      // as it is.
      String text = (String) value;
      this.target.dispatch(new TextEvent(text));
      return Unit.INSTANCE;
   }
}
