/*
 * Generated message type whose default instance is created and registered in the static
 * initializer; newInstanceByFlag answers the runtime's requests for the initialized flag, the
 * field schema, a new instance, a ProtoWrapper builder or the shared default.
 */
package unnamed;

public final class FlagsMessage extends GeneratedMessage {
  private static final FlagsMessage DEFAULT_INSTANCE;

  private int bits_;
  private int flagsA_;

  static {
    FlagsMessage defaultInstance = new FlagsMessage();
    DEFAULT_INSTANCE = defaultInstance;

    GeneratedMessage.registerDefaultInstance(FlagsMessage.class, defaultInstance);
  }

  @Override
  public final Object newInstanceByFlag(int version) {
    // Requests are numbered from 1; request 2 and any value outside 1 to 6 end at throw null,
    // which raises NullPointerException.
    switch (version - 1) {
      case 0:
        return Byte.valueOf((byte) 1);
      case 1:
        break;
      case 2:
        Object[] fields = {"", "", ValueVerifier.INSTANCE};
        return new RawMessageInfo(DEFAULT_INSTANCE, "", fields);
      case 3:
        return new FlagsMessage();
      case 4:
        return new ProtoWrapper(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
    }
    throw null;
  }
}
