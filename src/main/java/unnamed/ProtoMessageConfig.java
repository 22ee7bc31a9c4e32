/*
 * Message type with five primitive fields whose runtime operations go through dispatchByMethod.
 * The static block creates the default instance and registers it with GeneratedMessage.
 */
package unnamed;

public final class ProtoMessageConfig extends GeneratedMessage {
    private static final ProtoMessageConfig DEFAULT_INSTANCE;
    // Fields are read and written reflectively by the message runtime.
    private int count_;
    private int reason_;
    private int version_;
    private boolean closed_;
    private boolean enabled_;

    @Override
    public final Object dispatchByMethod(final int methodToInvoke) {
        // The code is shifted down by one. Code 1 returns byte 1, 3 a ProtoMessageInfo, 4 a new
        // message, 5 a StateMessage over the default and 6 the default. Code 2 and unknown codes
        // throw NullPointerException.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", FieldNames.ENUM_VERIFIER, "", FieldNames.OTHER_ENUM_VERIFIER, "", ""});
            case 3:
                return new ProtoMessageConfig();
            case 4:
                return new StateMessage(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    static {
        final ProtoMessageConfig protoMessageConfig = new ProtoMessageConfig();
        GeneratedMessage.registerDefaultInstance(ProtoMessageConfig.class, DEFAULT_INSTANCE = protoMessageConfig);
    }
}
