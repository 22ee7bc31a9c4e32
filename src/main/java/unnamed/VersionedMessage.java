/*
 * A protobuf-lite message with one int field, version_, numbered 1. The static block registers the
 * default instance with GeneratedMessageLite. j answers the runtime's per-operation requests.
 * parseFrom reads a message from a CodedInput using that default instance.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class VersionedMessage extends com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite {
    private static final VersionedMessage DEFAULT_INSTANCE;
    private static volatile ProtoParser PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;

    static {
        VersionedMessage versionedMessage = new VersionedMessage();
        DEFAULT_INSTANCE = versionedMessage;
        com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(VersionedMessage.class, versionedMessage);
    }

    public static VersionedMessage parseFrom(CodedInput codedInput, ExtensionRegistry extensionRegistry) throws InvalidProtocolBufferException {
        return (VersionedMessage) com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.t(DEFAULT_INSTANCE, codedInput, extensionRegistry);
    }

    @Override
    public final Object j(int flags) {
        // MathUtil2.getCase turns flags into an operation. Case 2 returns the schema naming
        // version_, 3 a new empty message, 4 a ProtoDelegate on the default instance, 5 the
        // default instance and 6 the shared parser. Any other case executes throw null, which
        // raises NullPointerException.
        switch (MathUtil2.getCase(flags)) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"version_"});
            case 3:
                return new VersionedMessage();
            case 4:
                return new ProtoDelegate(DEFAULT_INSTANCE, 1);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking: the parser is created once under the class lock, and the
                // volatile field publishes it to other threads.
                ProtoParser parser = PARSER;
                if (parser == null) {
                    synchronized (VersionedMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new InstanceParser();
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public static VersionedMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getVersion() {
        return this.version_;
    }
}
