/*
 * Message class with three fields, label, config and description, whose presence is tracked as
 * bits 1, 2 and 4 of bitField. The static block creates the default instance and registers it with
 * ProtoBase. dispatchMethod answers the runtime's numbered requests for schema info, new
 * instances, builders, the default instance and a lazily built parser.
 */
package unnamed;

public final class SettingsMessage extends ProtoBase {
    private int bitField;
    private String label_ = "";
    private SettingsConfig config_;
    private String description_ = "";
    private static final SettingsMessage DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;

    static {
        SettingsMessage defaultInstance = new SettingsMessage();
        DEFAULT_INSTANCE = defaultInstance;
        ProtoBase.registerDefaultInstance(SettingsMessage.class, defaultInstance);
    }

    public final String getLabel() {
        return this.label_;
    }

    public final void setLabel(String value) {
        // getClass() throws on null, so a label may be empty but never null. The presence bit is
        // set before the value is stored.
        value.getClass();
        this.bitField |= 1;
        this.label_ = value;
    }

    public final void setConfig(SettingsConfig value) {
        // Unlike the string setters, config is stored without a null check.
        this.config_ = value;
        this.bitField |= 2;
    }

    public final void setDescription(String value) {
        value.getClass();
        this.bitField |= 4;
        this.description_ = value;
    }

    @Override
    public final Object dispatchMethod(int method) {
        MessageParser lazyParser;

        // Requests are 1-based. 1 returns 1, 3 returns schema info, 4 a fresh message, 5 a builder
        // on the default instance, 6 the default instance and 7 the parser. 2 and any other number
        // throw a NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2:
                Object[] fields = new Object[]{"", "", "", ""};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", fields);

            case 3:
                return new SettingsMessage();

            case 4:
                return new SettingsMessageBuilder(DEFAULT_INSTANCE);

            case 5:
                return DEFAULT_INSTANCE;

            case 6:
                // Double-checked creation under the class lock gives one shared parser. Because
                // PARSER is volatile, other threads see it fully built.
                lazyParser = PARSER;
                if (lazyParser == null) {
                    synchronized (SettingsMessage.class) {
                        lazyParser = PARSER;
                        if (lazyParser == null) {
                            lazyParser = new LazyParser(DEFAULT_INSTANCE);
                            PARSER = lazyParser;
                        }
                    }
                }
                return lazyParser;

            default:
                throw null;
        }
    }

    public static SettingsMessageBuilder newBuilder() {
        return (SettingsMessageBuilder)DEFAULT_INSTANCE.createBuilder();
    }
}
