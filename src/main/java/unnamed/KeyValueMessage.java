/*
 * Protobuf-lite message with a version int and a keyValue field, built on the shaded base class e.
 * The static block registers DEFAULT_INSTANCE with e. newBuilder, parseFrom and parser all start
 * from that default instance. j answers operation codes by returning the memoized flag, schema
 * info, a fresh instance, a builder, the default instance or the parser.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.e;

public final class KeyValueMessage extends e {
    public static final int VERSION_FIELD_NUMBER = 1;
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    private static volatile ic1 PARSER;
    private static final KeyValueMessage DEFAULT_INSTANCE;

    static {
        e.w(KeyValueMessage.class, DEFAULT_INSTANCE = new KeyValueMessage());
    }

    /**
     * Starts as CodedInput.EMPTY rather than null, so getKeyValue on a new or default message
     * returns an empty value.
     */
    private CodedInput keyValue_ = CodedInput.EMPTY;
    private int version_;

    public static KeyValueMessageBuilder newBuilder() {
        return (KeyValueMessageBuilder) KeyValueMessage.DEFAULT_INSTANCE.i();
    }

    public static KeyValueMessage parseFrom(final CodedInput codedInput, final t80 extensionRegistry) throws InvalidProtocolBufferException {
        return (KeyValueMessage) e.t(KeyValueMessage.DEFAULT_INSTANCE, codedInput, extensionRegistry);
    }

    public static ic1 parser() {
        return KeyValueMessage.DEFAULT_INSTANCE.m();
    }

    public final CodedInput getKeyValue() {
        return this.keyValue_;
    }

    public final int getVersion() {
        return this.version_;
    }

    public final void setKeyValue(final ByteArrayCodedInput keyValue_) {
        this.keyValue_ = keyValue_;
    }

    @Override
    public final Object j(final int n) {
        switch (MathUtil2.toIndex(n)) {
            default: {
                throw null;
            }
            case 0: {
                return (byte) 1;
            }
            case 2: {
                // The member names version_ and keyValue_ tell the schema which fields back the
                // message; their order follows field numbers 1 and 3.
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[] { "version_", "keyValue_" });
            }
            case 3: {
                return new KeyValueMessage();
            }
            case 4: {
                return new KeyValueMessageBuilder(KeyValueMessage.DEFAULT_INSTANCE);
            }
            case 5: {
                return KeyValueMessage.DEFAULT_INSTANCE;
            }
            case 6: {
                ic1 parser;
                // Double-checked locking on the volatile PARSER creates the parser at most once,
                // even when several threads ask at the same time.
                if ((parser = PARSER) == null) {
                    synchronized (KeyValueMessage.class) {
                        if ((parser = PARSER) == null) {
                            PARSER = parser = new SdkInitializer();
                        }
                    }
                }
                return parser;
            }
        }
    }
}
