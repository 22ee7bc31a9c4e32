/*
 * Protobuf-lite style message with a label, a count, a config submessage and enabled, hidden and
 * restricted flags. Presence is tracked in bitField0: bit 1 for count, 2 for label and 32 for
 * restricted. dynamicMethod answers the base class's numbered requests for message info, new
 * instances, builders, the default instance and the parser, which is created once and shared. The
 * static block creates and registers the default instance that newBuilder and dynamicMethod use.
 */
package unnamed;

public final class ItemMessage extends ProtoBase {
    private static final ItemMessage defaultInstance;
    private static volatile MessageParser PARSER;
    private boolean hidden;
    private boolean enabled;
    private ProtoMessage2 config;
    private String label = "";
    private int bitField0;
    private int count;
    private boolean restricted;

    public static ItemMessageBuilder newBuilder() {
        return (ItemMessageBuilder) defaultInstance.createBuilder();
    }

    public final void setLabel(String value) {
        // Marks the label as present by setting bit 2.
        this.bitField0 |= 2;
        this.label = value;
    }

    @Override
    public final Object dynamicMethod(int i) {
        // Dispatches on i - 1: 0 returns 1 as the initialized status, 2 the message info, 3 a new
        // empty message, 4 a builder over the default instance, 5 the default instance and 6 the
        // parser; any other value ends in throw null, a NullPointerException.
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 2) {
                if (i2 != 3) {
                    if (i2 != 4) {
                        if (i2 != 5) {
                            if (i2 != 6) {
                                throw null;
                            }
                            // Double-checked locking on the volatile field creates one LazyParser
                            // even when several threads ask at once.
                            MessageParser defaultInstanceBasedParser = PARSER;
                            if (defaultInstanceBasedParser == null) {
                                synchronized (ItemMessage.class) {
                                    defaultInstanceBasedParser = PARSER;
                                    if (defaultInstanceBasedParser == null) {
                                        defaultInstanceBasedParser = new LazyParser(defaultInstance);
                                        PARSER = defaultInstanceBasedParser;
                                    }
                                }
                            }
                            return defaultInstanceBasedParser;
                        } else {
                            return defaultInstance;
                        }
                    }
                    return new ItemMessageBuilder(defaultInstance);
                } else {
                    return new ItemMessage();
                }
            } else {
                Object[] objArr = {"", "", "", "", "", "", ""};
                ItemMessage defaultInstance_ = defaultInstance;
                String instructions = "";
                RawMessageInfo id = new RawMessageInfo(defaultInstance_, instructions, objArr);
                return id;
            }
        } else {
            return (byte) 1;
        }
    }

    public final boolean hasCount() {
        return (this.bitField0 & 1) != 0;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getLabel() {
        return this.label;
    }

    public final ProtoMessage2 getConfig() {
        // Never returns null: an unset config falls back to ProtoMessage2's default instance.
        return this.config == null ? ProtoMessage2.getDefaultInstance() : this.config;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean hasRestricted() {
        return (this.bitField0 & 32) != 0;
    }

    public final boolean isRestricted() {
        return this.restricted;
    }

    static {
        // Created and registered at class load, before newBuilder can use it.
        ItemMessage itemMessage = new ItemMessage();
        defaultInstance = itemMessage;
        ProtoBase.registerDefaultInstance(ItemMessage.class, itemMessage);
    }
}
