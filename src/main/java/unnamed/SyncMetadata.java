/*
 * A generated message class with an int version and a long timestamp. The static block registers
 * its default instance. dispatch answers numbered runtime requests: 1 returns 1, then schema info,
 * a new instance, a StateMessage over the default, and the default itself.
 */
package unnamed;

public final class SyncMetadata extends GeneratedMessageBase {
    private static final SyncMetadata DEFAULT_INSTANCE = new SyncMetadata();
    // Read and written through the message schema
    private int version;
    private long timestamp;

    static {
        GeneratedMessageBase.registerDefault(SyncMetadata.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatch(int method) {
        // A method value of 2, or any value outside 1 to 6, throws NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", ""});
            case 3:
                return new SyncMetadata();
            case 4:
                return new StateMessage(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
