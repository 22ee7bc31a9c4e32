/*
 * Message class whose schema info holds four entries, one of them EmptyString.INSTANCE. The static
 * block creates the single default instance and registers it with GeneratedMessage when the class
 * loads. dynamicMethod returns, by the code in method - 1: an initialized flag, message info, a
 * new instance, a builder wrapper or the default instance.
 */
package unnamed;

public final class GeneratedLiteMessageV2 extends GeneratedMessage {
    private static final GeneratedLiteMessageV2 DEFAULT_INSTANCE;
    private int bitField0;
    private int count;
    private InnerMessage detail;

    static {
        GeneratedLiteMessageV2 defaultInstance = new GeneratedLiteMessageV2();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessage.registerDefault(GeneratedLiteMessageV2.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(int method) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", EmptyString.INSTANCE, ""});
            case 3:
                return new GeneratedLiteMessageV2();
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
