/*
 * Message type with a bit field, three session sub-objects and a version number, whose single
 * default instance is built in the static initializer and passed to fy3.l with the class. f maps
 * an operation code to a result: code 1 gives the byte 1, code 3 a uz3 built over the default
 * instance, code 4 a new empty instance, code 5 a MessageBuilder and code 6 the default instance.
 */
package unnamed;

public final class SettingsMessage3 extends fy3 {
    private static final SettingsMessage3 DEFAULT_INSTANCE;
    private int bitField0_;
    private SessionInfo sessionInfo_;
    private SessionConfig sessionConfig_;
    private SessionState sessionState_;
    private int sessionVersion_;

    static {
        SettingsMessage3 defaultInstance = new SettingsMessage3();
        DEFAULT_INSTANCE = defaultInstance;
        fy3.l(SettingsMessage3.class, defaultInstance);
    }

    @Override
    public final Object f(int i) {
        // Codes are shifted down by one, so code 2 and every code outside 1 to 6 reach the default
        // branch.
        int i2 = i - 1;
        switch (i2) {
            case 0:
                return (byte) 1;
            case 2:
                return new uz3(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", FieldVerifiers.VERIFIER});
            case 3:
                return new SettingsMessage3();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // throw null raises a NullPointerException for unsupported codes.
                throw null;
        }
    }
}
