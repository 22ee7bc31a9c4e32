/*
 * Holds four optional fields (name, enabled, label, timestamp), and each setter records presence
 * in a bit of bitField. dynamicMethod answers numbered requests: initialization status, schema
 * info, new instance, builder, the shared default instance and a lazily created parser. The
 * default instance is created when the class loads. The static block then registers it with
 * ProtoBase, which works because that block runs after the field initializer above it.
 */
package unnamed;

public final class ConfigMessage extends ProtoBase {
    private static volatile MessageParser parser;
    /**
     * Presence bits: 1 is name, 2 enabled, 4 label and 8 timestamp; calling setName and then
     * setTimestamp leaves it at 9.
     */
    private int bitField;
    private boolean enabled;
    private long timestamp;
    private String name = "";
    private String label = "";
    private static final ConfigMessage defaultInstance = new ConfigMessage();

    public static ConfigMessageBuilder newBuilder() {
        return (ConfigMessageBuilder) defaultInstance.createBuilder();
    }

    @Override // unnamed.ProtoBase
    public final Object dynamicMethod(int i) {
        // Requests are numbered from 1, so i of 1 gives i2 0 and returns 1 as a byte; i of 2, or
        // any value outside 1 to 7, reaches throw null.
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 2) {
                if (i2 != 3) {
                    if (i2 != 4) {
                        if (i2 != 5) {
                            if (i2 == 6) {
                                MessageParser messageParser = parser;
                                if (messageParser == null) {
                                    // Double-checked creation: the volatile field is read again
                                    // under the class lock, so concurrent callers publish and
                                    // share a single LazyParser.
                                    synchronized (ConfigMessage.class) {
                                        messageParser = parser;
                                        if (messageParser == null) {
                                            messageParser = new LazyParser(defaultInstance);
                                            parser = messageParser;
                                        }
                                    }
                                }
                                return messageParser;
                            }
                            throw null;
                        }
                        return defaultInstance;
                    }
                    return new ConfigMessageBuilder(defaultInstance);
                }
                return new ConfigMessage();
            }
            ConfigMessage configMessage = defaultInstance;
            Object[] objArr = {"", "", "", "", ""};
            return new RawMessageInfo(configMessage, "", objArr);
        }
        return (byte) 1;
    }

    public final void setName(String str) {
        this.bitField |= 1;
        this.name = str;
    }

    /**
     * Takes no argument, so enabled can only be set to true here, and its presence bit is raised
     * on every call.
     */
    public final void setEnabled() {
        this.bitField |= 2;
        this.enabled = true;
    }

    public final void setLabel(String str) {
        this.bitField |= 4;
        this.label = str;
    }

    public final void setTimestamp(long j) {
        this.bitField |= 8;
        this.timestamp = j;
    }

    static {
        ProtoBase.registerDefaultInstance(ConfigMessage.class, defaultInstance);
    }
}
