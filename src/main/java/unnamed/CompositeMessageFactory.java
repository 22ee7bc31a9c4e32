/*
 * Combines several MessageInfoProvider instances: a type counts as supported when any of them
 * supports it, and lookups go to the first one in array order that does.
 */
package unnamed;

public final class CompositeMessageFactory implements MessageInfoProvider {

  public MessageInfoProvider[] factories;

  @Override
  public ProtoMessageInfo2 messageInfoFor(Class<?> type) {
    // Earlier entries win when several factories support a type; an unsupported type ends in
    // UnsupportedOperationException, and a null factories array throws NullPointerException here.
    for (MessageInfoProvider factory : factories) {
      if (factory.isSupported(type)) {
        return factory.messageInfoFor(type);
      }
    }
    throw new UnsupportedOperationException(
        "No factory is available for message type: " + type.getName());
  }

  @Override
  public boolean isSupported(Class<?> clazz) {
    for (MessageInfoProvider factory : factories) {
      if (factory.isSupported(clazz)) {
        return true;
      }
    }
    return false;
  }
}
