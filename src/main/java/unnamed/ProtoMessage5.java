/*
 * Protocol-buffer-style message holding three submessages and a bit field. A default instance is
 * created and registered when the class loads.
 */
package unnamed;

public final class ProtoMessage5 extends GeneratedMessageBase {
    private static final ProtoMessage5 DEFAULT_INSTANCE;
    private SchemaInfoMessage schemaInfo;
    private ParserMessage parser;
    private ExtensionsMessage extensions;
    private int bitField0;

    static {
        ProtoMessage5 defaultInstance = new ProtoMessage5();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageBase.registerDefaultInstance(ProtoMessage5.class, defaultInstance);
    }

    @Override
    public final Object invokeOperation(int num) {
        // Codes are shifted down by one: 1 returns 1 as a byte, 3 gives schema info, 4 a new
        // message, 5 a builder and 6 the shared default; 2 and unknown codes throw
        // NullPointerException.
        switch (num - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] schemaValues = new Object[]{
                        "",
                        "",
                        "",
                        "",
                };
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", schemaValues);
            case 3:
                return new ProtoMessage5();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return ProtoMessage5.DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
