/*
 * Generated message holding a name string and a value string, both empty by default. The static
 * setters write a field and record that it is present in bits_, and newInstanceByFlag serves the
 * runtime's requests for the schema, new instances, a NamedPairBuilder and the shared default.
 */
package unnamed;

public final class NamedPairMessage extends GeneratedMessage {
  private static final NamedPairMessage DEFAULT_INSTANCE;

  private int bits_;
  private String name_ = "";
  private String value_ = "";

  static {
    NamedPairMessage defaultInstance = new NamedPairMessage();
    DEFAULT_INSTANCE = defaultInstance;

    GeneratedMessage.registerDefaultInstance(NamedPairMessage.class, defaultInstance);
  }

  public static NamedPairBuilder newBuilder() {
    // The default instance creates the builder, which is cast to NamedPairBuilder.
    return (NamedPairBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static void setName(NamedPairMessage instance, String name) {
    // getClass throws NullPointerException for a null name before anything is changed; setValue
    // checks its argument the same way.
    name.getClass();

    // Bit 0 marks the name as set, and setValue uses bit 1.
    instance.bits_ |= 1;
    instance.name_ = name;
  }

  public static void setValue(NamedPairMessage instance, String value) {
    value.getClass();

    instance.bits_ |= 0b10;
    instance.value_ = value;
  }

  @Override
  public final Object newInstanceByFlag(int version) {
    // Request 2 and any value outside 1 to 6 end at throw null, which raises NullPointerException.
    switch (version - 1) {
      case 0:
        return Byte.valueOf((byte) 1);
      case 1:
        break;
      case 2:
        Object[] fields = {"", "", ""};
        return new RawMessageInfo(DEFAULT_INSTANCE, "", fields);
      case 3:
        return new NamedPairMessage();
      case 4:
        return new NamedPairBuilder(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
    }
    throw null;
  }
}
