/*
 * Immutable value that pairs a numeric id with a TransportContext and an EventPayload; equals,
 * hashCode and toString all use all three fields. Both object fields must be non-null, because
 * equals and hashCode call them directly.
 */
package unnamed;

public final class PersistedEvent {

  public final long id;
  public final TransportContext transportContext;
  public final EventPayload event;

  public PersistedEvent(long id, TransportContext transportContext, EventPayload event) {
    this.id = id;
    this.transportContext = transportContext;
    this.event = event;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof PersistedEvent)) {
      return false;
    }
    PersistedEvent that = (PersistedEvent) o;
    return this.id == that.id
        && this.transportContext.equals(that.transportContext)
        && this.event.equals(that.event);
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and XOR-ing; the long id is folded into 32
    // bits by XOR-ing its upper and lower halves.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (int) ((id >>> 32) ^ id);
    h$ *= 1000003;
    h$ ^= transportContext.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id=" + id + ", "
        + "transportContext=" + transportContext + ", "
        + "event=" + event
        + "}";
  }
}
