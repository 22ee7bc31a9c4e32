/*
 * Protobuf-style message holding a name and a timestamp, with one default instance registered with
 * ProtoBase when the class loads. ProtoBase reaches its instances, builder, message info and
 * parser through dynamicMethod, which picks the object by an integer code.
 */
package unnamed;

public final class StatusMessage extends ProtoBase {
    private static final StatusMessage DEFAULT_INSTANCE;
    private int bitField0;
    private String name = "";
    private long timestamp;
    private static volatile MessageParser PARSER;

    static {
        StatusMessage statusMessage = new StatusMessage();
        DEFAULT_INSTANCE = statusMessage;
        // Registration happens in the static initializer so the default instance is known before
        // any parsing or building.
        ProtoBase.registerDefaultInstance(StatusMessage.class, statusMessage);
    }

    @Override
    public final Object dynamicMethod(int method) {
        // Codes are shifted down by one: code 1 returns byte 1, code 2 and any unknown code hit
        // throw null, which throws a NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                // The message info is built from the default instance with empty strings for its
                // descriptor text and field entries.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new StatusMessage();
            case 4:
                return new DefaultFactory(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking: the volatile PARSER is read once without the lock and
                // again inside it, so only one parser is created and other threads see it fully
                // built.
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (StatusMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new LazyParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
