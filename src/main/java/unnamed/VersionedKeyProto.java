/*
 * Protobuf-lite message on Tink's shaded runtime with an int version (field 1) and a keyValue
 * (field 3). A default instance is created and registered when the class loads, and newBuilder,
 * parseFrom and parser all go through it. The runtime calls j with an operation ordinal to get
 * metadata, new instances, builders or the parser.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class VersionedKeyProto extends com.google.crypto.tink.shaded.protobuf.e {
    private static final VersionedKeyProto DEFAULT_INSTANCE;
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    private static volatile Parser PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    /**
     * Starts as CodedInput.EMPTY, so it is non-null after construction; setKeyValue replaces it
     * with no check.
     */
    private CodedInput keyValue_;

    static {
        VersionedKeyProto defaultInstance = new VersionedKeyProto();

        DEFAULT_INSTANCE = defaultInstance;
        // Registers the default instance with the runtime under this class before any builder or
        // parser is asked for.
        com.google.crypto.tink.shaded.protobuf.e.w(VersionedKeyProto.class, defaultInstance);
    }

    public VersionedKeyProto() {
        super();
        this.keyValue_ = CodedInput.EMPTY;
    }

    public static VersionedKeyProtoBuilder newBuilder() {
        return (VersionedKeyProtoBuilder) DEFAULT_INSTANCE.i();
    }

    public static VersionedKeyProto parseFrom(CodedInput data, ExtensionRegistry extensionRegistry) throws InvalidProtocolBufferException {
        return (VersionedKeyProto) com.google.crypto.tink.shaded.protobuf.e.t(VersionedKeyProto.DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser parser() {
        return VersionedKeyProto.DEFAULT_INSTANCE.m();
    }

    public final void setKeyValue(LiteralCodedInput value) {
        this.keyValue_ = value;
    }

    @Override  // com.google.crypto.tink.shaded.protobuf.e
    public final Object j(int methodToInvoke) {
        // Ordinal 0 returns 1 as a byte, 2 the field table listing version_ then keyValue_, 3 a
        // new message, 4 a builder, 5 the default instance and 6 the parser; any other ordinal
        // reaches the throw, which raises NullPointerException.
        switch(MathUtil2.ordinal(methodToInvoke)) {
            case 0: {
                return (byte)1;
            }
            case 2: {
                return new RawMessage(VersionedKeyProto.DEFAULT_INSTANCE, "", new Object[]{"version_", "keyValue_"});
            }
            case 3: {
                return new VersionedKeyProto();
            }
            case 4: {
                return new VersionedKeyProtoBuilder(VersionedKeyProto.DEFAULT_INSTANCE);
            }
            case 5: {
                return VersionedKeyProto.DEFAULT_INSTANCE;
            }
            case 6: {
                // Double-checked locking on the volatile PARSER: the lock is taken only while it
                // is null, and the second check keeps racing threads from creating two parsers.
                Parser parser = VersionedKeyProto.PARSER;
                if(parser == null) {
                    synchronized(VersionedKeyProto.class) {
                        parser = VersionedKeyProto.PARSER;
                        if(parser == null) {
                            parser = new SdkInitializer();
                            VersionedKeyProto.PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        }
        throw null;
    }

    public final CodedInput getKeyValue() {
        return this.keyValue_;
    }

    public final int getVersion() {
        return this.version_;
    }
}
