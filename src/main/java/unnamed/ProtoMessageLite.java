/*
 * Lite protobuf message holding a settings and an entries submessage, with its default instance
 * registered at class load.
 */
package unnamed;

public final class ProtoMessageLite extends fy3 {
    private static final ProtoMessageLite DEFAULT_INSTANCE;
    private int bitField;
    private SettingsMessage settings;
    private EntriesMessage entries;

    static {
        ProtoMessageLite instance = new ProtoMessageLite();
        DEFAULT_INSTANCE = instance;
        fy3.registerDefault(ProtoMessageLite.class, instance);
    }

    @Override
    public final Object f(int i) {
        int method = i - 1;
        if (method != 0) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        if (method != 5) {
                            throw null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new ProtoWrapper(DEFAULT_INSTANCE);
                }
                return new ProtoMessageLite();
            }
            Object[] objects = {"", "", ""};
            return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }
}
