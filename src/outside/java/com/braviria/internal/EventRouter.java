/*
 * A coroutine flow collector that turns each player event into the matching command object and
 * sends that command to an event sink.
 */
package com.braviria.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class EventRouter implements FlowCollector {
   public final EventSink sink;

   public EventRouter(EventSink sink) {
      this.sink = sink;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      // Every emitted value must be a PlayerEvent, or this cast throws ClassCastException.
      PlayerEvent event = (PlayerEvent) value;
      // The branches are tested in order and at most one of them runs. An event of any other type
      // sends nothing. Load, mute and unmute commands carry no data, while the other commands wrap
      // the event itself.
      if (event instanceof LoadEvent) {
         this.sink.send(new LoadCommand());
      } else if (event instanceof SeekEvent) {
         this.sink.send(new SeekCommand((SeekEvent) event));
      } else if (event instanceof VolumeEvent) {
         this.sink.send(new VolumeCommand((VolumeEvent) event));
      } else if (event instanceof MuteEvent) {
         this.sink.send(new MuteCommand());
      } else if (event instanceof UnmuteEvent) {
         this.sink.send(new UnmuteCommand());
      } else if (event instanceof SourceRange) {
         this.sink.send(new SourceRangeCommand((SourceRange) event));
      } else if (event instanceof ResizeEvent) {
         this.sink.send(new ResizeCommand((ResizeEvent) event));
      } else if (event instanceof PlaybackRateEvent) {
         this.sink.send(new PlaybackRateCommand((PlaybackRateEvent) event));
      } else if (event instanceof PlayEvent) {
         this.sink.send(new PlayCommand((PlayEvent) event));
      } else if (event instanceof ErrorEvent) {
         this.sink.send(new ErrorCommand((ErrorEvent) event));
      }

      // Returns Unit at once, without suspending, after at most one send.
      return Unit.INSTANCE;
   }
}
