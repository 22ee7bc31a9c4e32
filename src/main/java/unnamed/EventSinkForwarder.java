/*
 * Adapts an EventSink to EventSinkBase: logEvent hands every argument unchanged to the sink's
 * onEvent. id is the sink's identity hash, so two forwarders of one sink report the same id.
 */
package unnamed;

import android.os.Bundle;

public final class EventSinkForwarder extends EventSinkBase {

  public final EventSink sink;

  public EventSinkForwarder(EventSink sink) {
    this.sink = sink;
  }

  @Override
  public final int id() {
    return System.identityHashCode(sink);
  }

  @Override
  public final void logEvent(String eventId, String name, Bundle params, long eventOccurTimestamp) {
    sink.onEvent(eventId, name, params, eventOccurTimestamp);
  }
}
