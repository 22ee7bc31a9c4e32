/*
 * Protocol-buffer message with an int value and a long timestamp, each marked present by a bit in
 * bitField0: 1 for value, 2 for timestamp. The static block creates and registers the one default
 * instance. dispatch answers the runtime's requests for that instance, new instances, builders,
 * message info and a shared parser, and newBuilder goes through the default instance's
 * createBuilder.
 */
package unnamed;

public final class ProtoValueMessage extends ProtoBase {
    private static final ProtoValueMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int value;
    private long timestamp;

    public static SimpleFlagAdapter newBuilder() {
        return (SimpleFlagAdapter) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dispatch(int method) {
        Object[] objectsToInfo;
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                objectsToInfo = new Object[]{"", "", ""};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objectsToInfo);
            case 3:
                return new ProtoValueMessage();
            case 4:
                return new SimpleFlagAdapter(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking on the volatile PARSER field, so racing threads create
                // only one LazyParser.
                if (PARSER == null) {
                    synchronized (ProtoValueMessage.class) {
                        if (PARSER == null) {
                            PARSER = new LazyParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
        }
        throw null;
    }

    public final boolean hasValue() {
        return (bitField0 & 1) != 0;
    }

    public final int getValue() {
        return value;
    }

    public final boolean hasTimestamp() {
        return (bitField0 & 2) != 0;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Setting a field also sets its presence bit, so after setValue(0) hasValue reports true
     * although the value equals the default.
     */
    public final void setValue(int i) {
        bitField0 |= 1;
        value = i;
    }

    public final void setTimestamp(long j) {
        bitField0 |= 2;
        timestamp = j;
    }

    static {
        ProtoValueMessage m = new ProtoValueMessage();
        DEFAULT_INSTANCE = m;
        ProtoBase.registerDefaultInstance(ProtoValueMessage.class, m);
    }

    private static volatile MessageParser PARSER;
}
