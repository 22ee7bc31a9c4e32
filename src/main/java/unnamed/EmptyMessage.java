/*
 * Field-less protocol-buffer message whose single default instance is created and registered when
 * the class loads.
 */
package unnamed;

public final class EmptyMessage extends GeneratedMessage {
    private static final EmptyMessage DEFAULT_INSTANCE;

    @Override
    public final Object dispatch(int method) {
        // The method number minus one picks the answer: 0 gives byte 1, 2 message info with null
        // objects, 3 a new instance, 4 a ForwardingWrapper, 5 the default; 1 or any other value
        // reaches throw null, a NullPointerException.
        int tag = method - 1;
        if (tag == 0) {
            return (byte) 1;
        }
        if (tag == 2) {
            return new ProtoMessageInfo(DEFAULT_INSTANCE, "", null);
        }
        if (tag == 3) {
            return new EmptyMessage();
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
        EmptyMessage m = new EmptyMessage();
        DEFAULT_INSTANCE = m;
        GeneratedMessage.registerDefaultInstance(EmptyMessage.class, m);
    }
}
