/*
 * Message class whose schema info has empty entries. The static block creates the single default
 * instance and registers it with GeneratedMessage when the class loads. dynamicMethod returns, by
 * the code in method - 1: an initialized flag, message info, a new instance, a builder wrapper or
 * the default instance.
 */
package unnamed;

public final class GeneratedLiteMessage extends GeneratedMessage {
    private static final GeneratedLiteMessage DEFAULT_INSTANCE;
    private int bitField0;
    private DefaultMessageLite config;
    private FlagsMessage detail;

    static {
        GeneratedLiteMessage defaultInstance = new GeneratedLiteMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessage.registerDefault(GeneratedLiteMessage.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int method) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new GeneratedLiteMessage();
            case 4:
                return new ProtoWrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Any other code, including method 2, throws NullPointerException through throw
                // null.
                throw null;
        }
    }
}
