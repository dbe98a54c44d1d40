/*
 * A flow collector that turns player events for a close, a screen shown, a screen hidden or an
 * orientation change into JS events. It sends them to an ad event sink.
 */
package com.braviria.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class PlayerEventCollector implements FlowCollector {
   public final AdEventSink sink;

   public PlayerEventCollector(AdEventSink sink) {
      this.sink = sink;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      // A value that is not a PlayerEvent makes the cast throw. An event that matches no branch
      // sends nothing. Only orientation data is carried into the JS event that is sent.
      PlayerEvent event = (PlayerEvent) value;
      if (event instanceof AdClosedEvent) {
         this.sink.send(new AdCloseEvent());
      } else if (event instanceof ScreenShownEvent) {
         this.sink.send(new OnScreenEvent());
      } else if (event instanceof ScreenHiddenEvent) {
         this.sink.send(new OffScreenEvent());
      } else if (event instanceof OrientationEventData) {
         this.sink.send(new OrientationChangeEvent((OrientationEventData) event));
      }

      return Unit.INSTANCE;
   }
}
