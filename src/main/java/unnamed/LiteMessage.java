package unnamed;

public final class LiteMessage extends fy3 {
    public LiteMessage() {
    }

    @Override
    public final Object f(int methodIndex) {
        switch(methodIndex - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "\u0004\0", null);
            case 3:
                return new LiteMessage();
            case 4:
                return new StateMessage(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    private static final LiteMessage DEFAULT_INSTANCE;

    static {
        LiteMessage dummyMessage = new LiteMessage();
        DEFAULT_INSTANCE = dummyMessage;
        fy3.l(LiteMessage.class, dummyMessage);
    }
}
