/*
 * Protocol buffer message type with a bit field and two long fields, whose dispatchMethod answers
 * runtime requests by number.
 */
package unnamed;

public final class TimingMessage extends GeneratedMessage {
    private static final TimingMessage DEFAULT_INSTANCE;
    private int bitField0;
    private long startMicros;
    private long endMicros;

    static {
        // The single default instance is created and registered when the class loads.
        TimingMessage message = new TimingMessage();
        DEFAULT_INSTANCE = message;
        GeneratedMessage.registerDefaultInstance(TimingMessage.class, message);
    }

    @Override
    public final Object dispatchMethod(int method) {
        // Codes are shifted down by one: 4 creates a new message, 5 a wrapper around the default
        // instance and 6 the default itself.
        switch (method - 1) {
            case 0:
                // initialization state
                return (byte) 1;
            case 2:
                // message layout info
                Object[] objects = new Object[]{"", "", ""};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new TimingMessage();
            case 4:
                return new ProtoWrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
