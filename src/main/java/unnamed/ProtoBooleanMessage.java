/*
 * Message in the lite protocol-buffer style whose single shared default instance is registered
 * with LiteMessage when the class loads.
 */
package unnamed;

public final class ProtoBooleanMessage extends LiteMessage {
    private static final ProtoBooleanMessage DEFAULT_INSTANCE;

    static {
        ProtoBooleanMessage defaultInstance = new ProtoBooleanMessage();
        DEFAULT_INSTANCE = defaultInstance;
        LiteMessage.registerDefaultInstance(ProtoBooleanMessage.class, defaultInstance);
    }

    private int zzd;
    private boolean zzg;
    private MessageList zze = LiteList.EMPTY;
    private String zzf = "";

    public static ProtoBooleanMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Bit 2 of zzd records that zzg has been set.
     */
    public static void setEnabled(ProtoBooleanMessage message, boolean value) {
        message.zzd |= 2;
        message.zzg = value;
    }

    @Override
    public final Object dynamicMethod(int method) {
        // Dispatches on method minus 1: 0 returns byte 1, 2 the schema info, 3 a new message, 4 a
        // builder, and 5 the default instance. Any other value reaches throw null, which throws
        // NullPointerException.
        switch (method - 1) {
            case 0: {
                return Byte.valueOf((byte) 1);
            }
            case 2: {
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ProtoListItem.class, "", ""});
            }
            case 3: {
                return new ProtoBooleanMessage();
            }
            case 4: {
                return new ProtoBooleanMessageBuilder(DEFAULT_INSTANCE);
            }
            case 5: {
                return ProtoBooleanMessage.DEFAULT_INSTANCE;
            }
        }

        throw null;
    }
}
