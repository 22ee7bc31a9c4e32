package unnamed;

public final class DefaultMessage extends ProtoMessage {
    private static final DefaultMessage defaultInstance;

    static {
        DefaultMessage defaultInstance2 = new DefaultMessage();
        defaultInstance = defaultInstance2;
        ProtoMessage.register(DefaultMessage.class, defaultInstance2);
    }

    public static DefaultMessage getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public final Object dispatch(int method) {
        int index = method - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index != 5) {
                            throw null;
                        }
                        return defaultInstance;
                    }
                    return new LiteBuilder(defaultInstance);
                }
                return new DefaultMessage();
            }
            return new RawSchema(defaultInstance, "\u0004\u0000", null);
        }
        return (byte) 1;
    }

}
