/*
 * Event types with fixed wire numbers: 0 for unknown and 1 for session start.
 */
package unnamed;

public enum EventType implements ProtoEnum {
  EVENT_TYPE_UNKNOWN(0),
  SESSION_START(1);

  public final int number_;

  private EventType(int value) {
    number_ = value;
  }

  @Override
  public final int getNumber() {
    return number_;
  }

}
