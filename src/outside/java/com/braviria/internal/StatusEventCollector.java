/*
 * A flow collector that unpacks each emitted pair into an analytics event and an HTTP error, and
 * passes both to the tracker.
 */
package com.braviria.internal;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StatusEventCollector implements FlowCollector {
   public final AnalyticsTracker handler;

   public StatusEventCollector(AnalyticsTracker handler) {
      this.handler = handler;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      Pair pair = (Pair) value;
      // The first item must be an AnalyticsEvent, and the second an HttpErrorBase or null, or the
      // casts throw.
      this.handler.track((AnalyticsEvent)pair.getFirst(), (HttpErrorBase)pair.getSecond());
      return Unit.INSTANCE;
   }
}
