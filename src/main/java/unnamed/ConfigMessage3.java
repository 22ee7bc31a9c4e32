/*
 * Holds a protobuf-lite style message. Its static setters write a field and set that field's
 * presence bit in bitField, while addItem appends to a copy-on-write string list. dynamicMethod
 * hands the runtime its default instance, fresh instances, builders and layout.
 */
package unnamed;

public final class ConfigMessage3 extends GeneratedMessage {
    private static final ConfigMessage3 DEFAULT_INSTANCE = new ConfigMessage3();
    /**
     * Presence bits are 1 for policySpec, 2 for label, 4 for targetSpec, 8 for sourceInfo and 0x10
     * for channelConfig; no setter here clears a bit.
     */
    private int bitField;
    private String label = "";
    private NamedPairMessage policySpec;
    private TargetSpec targetSpec;
    private SourceInfo sourceInfo;
    private NameMessage channelConfig;
    private StringList items = ProtoArrayList.EMPTY;

    static {
        GeneratedMessage.registerDefaultInstance(ConfigMessage3.class, DEFAULT_INSTANCE);
    }

    public static ChannelWrapper newBuilder() {
        return (ChannelWrapper) DEFAULT_INSTANCE.createBuilder();
    }

    public static void addItem(ConfigMessage3 message, String item) {
        // Rejects a null item.
        item.getClass();
        StringList items = message.items;
        // A list that is not mutable is replaced by a mutable copy that asks for twice the current
        // size, so 3 items asks for capacity 6. The copy is stored back on the message before the
        // append.
        if (!((ProtoListBase) items).isMutable) {
            int size = items.size();
            items = items.mutableCopyWithCapacity(size + size);
            message.items = items;
        }
        items.add(item);
    }

    public static void setLabel(ConfigMessage3 message, String label) {
        message.bitField |= 2;
        message.label = label;
    }

    public static void setChannelConfig(ConfigMessage3 message, NameMessage channelConfig) {
        message.channelConfig = channelConfig;
        message.bitField |= 0x10;
    }

    public static void setSourceInfo(ConfigMessage3 message, SourceInfo sourceInfo) {
        message.sourceInfo = sourceInfo;
        message.bitField |= 8;
    }

    public static void setPolicySpec(ConfigMessage3 message, NamedPairMessage policySpec) {
        message.policySpec = policySpec;
        message.bitField |= 1;
    }

    public static void setTargetSpec(ConfigMessage3 message, TargetSpec targetSpec) {
        message.targetSpec = targetSpec;
        message.bitField |= 4;
    }

    @Override
    public final Object dynamicMethod(int method) {
        // The selector is shifted down by one. Then 1 returns byte 1, 3 the layout, 4 a fresh
        // instance, 5 a builder and 6 the shared default. The value 2 and any other value reach
        // throw null, which raises NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = new Object[]{"", "", "", "", "", "", ""};
                return new ProtoLayout(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ConfigMessage3();
            case 4:
                return new ChannelWrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
