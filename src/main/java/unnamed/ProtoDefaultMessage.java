package unnamed;

public final class ProtoDefaultMessage extends GeneratedMessage {
    private static final ProtoDefaultMessage defaultInstance;

    static {
        ProtoDefaultMessage protoDefaultMessage = new ProtoDefaultMessage();
        defaultInstance = protoDefaultMessage;
        GeneratedMessage.registerDefaultInstance(ProtoDefaultMessage.class, protoDefaultMessage);
    }

    @Override
    public final Object dispatch(int i) {
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 == 2) {
                return new ProtoMessageInfo(defaultInstance, "\u0004\u0000", null);
            }
            if (i2 != 3) {
                if (i2 == 4) {
                    return new ProtoWrapper(defaultInstance);
                }
                if (i2 != 5) {
                    throw null;
                }
                return defaultInstance;
            }
            return new ProtoDefaultMessage();
        }
        return (byte) 1;
    }
}
