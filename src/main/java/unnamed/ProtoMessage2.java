/*
 * Lite protobuf message with four optional fields whose presence is tracked in bitFlags: 1 for
 * config, 2 for settings, 4 for enabled and 8 for name. One shared default instance is built and
 * registered with ProtoBase when the class loads. The getters fall back to defaults for unset
 * message fields.
 */
package unnamed;

public final class ProtoMessage2 extends ProtoBase {
    private static volatile MessageParser PARSER;
    private static final ProtoMessage2 DEFAULT_INSTANCE;
    /**
     * The getters return a value whether or not a bit is set, so has* is the only way to tell an
     * unset field from a default one.
     */
    private int bitFlags;
    private DefaultConfig config;
    private boolean enabled;
    private ProfileData settings;
    private String name = "";

    public static ProtoMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        ProtoMessage2 obj = new ProtoMessage2();
        DEFAULT_INSTANCE = obj;
        ProtoBase.registerDefaultInstance(ProtoMessage2.class, obj);
    }

    // Dispatches the generated-message operations by their index
    @Override // unnamed.ProtoBase
    public final Object dynamicMethod(int i) {
        MessageParser lazyParser;
        if (i == 6) {
            return DEFAULT_INSTANCE;
        }
        if (i != 7) {
            if (i == 5) {
                return new ProtoMessage2Builder(DEFAULT_INSTANCE);
            }
            if (i == 4) {
                return new ProtoMessage2();
            }
            if (i != 3) {
                if (i == 1) {
                    return (byte) 1;
                }
                throw null;
            }
            return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
        }
        // Double-checked lazy creation: PARSER is volatile and re-read inside the class lock, so
        // concurrent first calls build one LazyParser that every caller shares.
        MessageParser messageParser = PARSER;
        if (messageParser == null) {
            synchronized (ProtoMessage2.class) {
                lazyParser = PARSER;
                if (lazyParser == null) {
                    lazyParser = new LazyParser(DEFAULT_INSTANCE);
                    PARSER = lazyParser;
                }
            }
            return lazyParser;
        }
        return messageParser;
    }

    public final boolean hasConfig() {
        return (this.bitFlags & 1) != 0;
    }

    /**
     * An unset config yields DefaultConfig's default instance rather than null, so callers can
     * chain calls without a null check.
     */
    public final DefaultConfig getConfig() {
        DefaultConfig defaultConfig = this.config;
        return defaultConfig == null ? DefaultConfig.getDefaultInstance() : defaultConfig;
    }

    public final boolean hasSettings() {
        return (this.bitFlags & 2) != 0;
    }

    public final ProfileData getSettings() {
        ProfileData profileData = this.settings;
        if (profileData != null) {
            return profileData;
        }
        return ProfileData.getDefaultInstance();
    }

    public final boolean hasEnabled() {
        return (this.bitFlags & 4) != 0;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final boolean hasName() {
        return (this.bitFlags & 8) != 0;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Marks name as present and stores the argument as given, with no null check.
     */
    public final void setName(String str) {
        this.bitFlags |= 8;
        this.name = str;
    }
}
