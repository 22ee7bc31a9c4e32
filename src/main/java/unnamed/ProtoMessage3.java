/*
 * Defines a message on Tink's shaded protobuf-lite runtime. The static block registers the shared
 * default instance, j answers the runtime's per-ordinal requests, and parse reads a message by
 * passing that default instance, the input and the registry to GeneratedMessageLite.t.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class ProtoMessage3 extends GeneratedMessageLite {
    private static final ProtoMessage3 DEFAULT_INSTANCE = new ProtoMessage3();
    private static volatile Parser PARSER;

    public static ProtoMessage3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object j(int method) {
        // The ordinal picks the answer: 0 gives byte 1, 2 message info built on the default
        // instance, 3 a new instance, 4 a ProtoDelegate, 5 the default and 6 the parser. Any other
        // ordinal falls through to throw null.
        switch (EnumOrdinals.ordinal(method)) {
            case 0 -> {
                return (byte) 1;
            }
            case 2 -> {
                MessageInfo info =
                        new MessageInfo(DEFAULT_INSTANCE, "\0\0", null);
                return info;
            }
            case 3 -> {
                return new ProtoMessage3();
            }
            case 4 -> {
                return new ProtoDelegate(DEFAULT_INSTANCE, 0);
            }
            case 5 -> {
                return DEFAULT_INSTANCE;
            }
            case 6 -> {
                // This is double-checked locking. The volatile read skips the lock once a parser
                // exists, and the second check inside the lock keeps concurrent first calls from
                // each creating their own parser.
                Parser result = PARSER;
                if (result == null) {
                    synchronized (ProtoMessage3.class) {
                        result = PARSER;
                        if (PARSER == null) {
                            result = new SdkInitializer();
                            PARSER = result;
                        }
                    }
                }
                return result;
            }
        }
        throw null;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ProtoMessage3.class, DEFAULT_INSTANCE);
    }

    public static ProtoMessage3 parse(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidProtocolBufferException {
        return (ProtoMessage3) GeneratedMessageLite.t(DEFAULT_INSTANCE, input, extensionRegistry);
    }
}
