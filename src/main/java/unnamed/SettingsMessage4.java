/*
 * Protocol-buffer message with one int field and presence bits, whose default instance is created
 * and registered in the static block. dispatch maps the method number minus one: 0 gives byte 1, 2
 * message info whose objects include FieldVerifiers.VALUE, 3 a new instance, 4 a
 * ForwardingWrapper, 5 the default; anything else throws NullPointerException.
 */
package unnamed;

public final class SettingsMessage4 extends GeneratedMessage {
    private static final SettingsMessage4 DEFAULT_INSTANCE;
    private int bitField0;
    private int value;

    @Override
    public final Object dispatch(int method) {
        int tag = method - 1;
        if (tag == 0) {
            return (byte) 1;
        }
        if (tag == 2) {
            Object[] objectsToInfo = {"", "", FieldVerifiers.VALUE};
            return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objectsToInfo);
        }
        if (tag == 3) {
            return new SettingsMessage4();
        }
        if (tag == 4) {
            return new ForwardingWrapper(DEFAULT_INSTANCE);
        }
        if (tag == 5) {
            return DEFAULT_INSTANCE;
        }
        throw null;
    }

    static {
        SettingsMessage4 m = new SettingsMessage4();
        DEFAULT_INSTANCE = m;
        GeneratedMessage.registerDefaultInstance(SettingsMessage4.class, m);
    }
}
