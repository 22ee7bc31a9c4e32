/*
 * Protobuf lite message holding an int version as field 1 and a ParamsMessage params as field 3,
 * with the presence of params tracked in bit 0 of bitField0_. The base class handles parsing,
 * building and default lookups by calling j. j answers each request ordinal with a byte 1, schema
 * info naming the three fields, a new instance, a builder, the shared default instance, or a
 * lazily created parser.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class VersionedParamsMessage extends GeneratedMessageLite {
  private int bitField0_;
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;

  public final int getVersion() {
    return version_;
  }

  public static final int PARAMS_FIELD_NUMBER = 3;
  private ParamsMessage params_;

  public final ParamsMessage getParams() {
    // Unset params read as the default instance, never as null.
    return params_ == null ? ParamsMessage.getDefaultInstance() : params_;
  }

  public final void setParams(ParamsMessage params) {
    this.params_ = params;
    // Records that params is present.
    bitField0_ |= 1;
  }

  public static VersionedParamsMessage parseFrom(CodedInput stream, ExtensionRegistry registry)
      throws InvalidProtocolBufferException {
    return (VersionedParamsMessage) GeneratedMessageLite.t(DEFAULT_INSTANCE, stream, registry);
  }

  @Override
  public final Object j(
      int visitor) {
    switch (MathUtil2.toOrdinal(visitor)) {
      case 0:
        return (byte) 1;
      case 2: {
        Object[] objects = new Object[] {
            "bitField0_",
            "version_",
            "params_",
        };
        return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objects);
      }
      case 3:
        return new VersionedParamsMessage();
      case 4:
        return new VersionedParamsBuilder(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
      case 6: {
        MessageParser parser = PARSER;
        // Double-checked creation: the volatile PARSER is read again under the class lock, so only
        // one parser is built and published.
        if (parser == null) {
          synchronized (VersionedParamsMessage.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser = new DefaultMessageParser();
            }
          }
        }
        return parser;
      }
      default:
        // Any other ordinal, including 1, throws NullPointerException.
        throw null;
    }
  }

  private static final VersionedParamsMessage DEFAULT_INSTANCE;
  static {
    // The default instance is created and registered with the base class when the class loads,
    // before j or newBuilder can use it.
    VersionedParamsMessage defaultInstance = new VersionedParamsMessage();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(VersionedParamsMessage.class, defaultInstance);
  }

  public static VersionedParamsBuilder newBuilder() {
    return (VersionedParamsBuilder) DEFAULT_INSTANCE.i();
  }
  
  private static volatile MessageParser PARSER;

}
