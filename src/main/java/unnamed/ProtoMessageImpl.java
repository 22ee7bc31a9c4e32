/*
 * Message type with a single shared default instance, which is registered with the message runtime
 * when the class loads. The runtime asks dispatchMethod for what it needs by code, and every code
 * except 4 and 5 returns either a constant or that shared instance.
 */
package unnamed;

public final class ProtoMessageImpl extends GeneratedMessage {
    private static final ProtoMessageImpl DEFAULT_INSTANCE;
    private int bitField;
    private boolean flagSet;

    static {
        ProtoMessageImpl protoMessageImpl = new ProtoMessageImpl();
        DEFAULT_INSTANCE = protoMessageImpl;
        GeneratedMessage.registerDefaultInstance(ProtoMessageImpl.class, protoMessageImpl);
    }

    @Override
    public final Object dispatchMethod(int methodToInvoke) {
        // Code 1 answers 1, code 3 gives the message's schema info, 4 gives a new empty message, 5
        // gives a builder wrapper and 6 gives the default instance.
        if (methodToInvoke == 1) {
            return (byte) 1;
        }
        if (methodToInvoke == 3) {
            return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", ""});
        }
        if (methodToInvoke == 4) {
            return new ProtoMessageImpl();
        }
        if (methodToInvoke == 5) {
            return new ProtoWrapper(DEFAULT_INSTANCE);
        }
        if (methodToInvoke != 6) {
            // Any other code throws NullPointerException, because throwing null raises one.
            throw null;
        }
        return DEFAULT_INSTANCE;
    }
}
