/*
 * Protobuf-lite style message made of seven boolean flags. Each setter sets the flag's presence
 * bit in bitField and then stores the value, so a flag set to false still counts as set. The
 * getters read only the value. The default instance and the parser are shared through static
 * fields and handed out by dynamicMethod.
 */
package unnamed;

public final class SettingsMessage2 extends ProtoBase {
    /**
     * Bits 0x1 through 0x40 mark enabled, visible, locked, muted, hidden, pinned and archived, in
     * that order. This class only ever adds bits, never clears them.
     */
    private int bitField;
    private boolean enabled;
    private boolean visible;
    private boolean locked;
    private boolean muted;
    private boolean hidden;
    private boolean pinned;
    private boolean archived;

    private static final SettingsMessage2 DEFAULT_INSTANCE;
    static {
        SettingsMessage2 defaultInstance = new SettingsMessage2();
        DEFAULT_INSTANCE = defaultInstance;
        registerDefaultInstance(SettingsMessage2.class, defaultInstance);
    }

    /**
     * Returns a builder created from the default instance, cast to FlagAdapter.
     */
    public static FlagAdapter getDefaultInstanceBuilder() {
        return (FlagAdapter) DEFAULT_INSTANCE.createBuilder();
    }

    public static SettingsMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        // The bit stays set even for false: setEnabled(false) on a new message leaves bitField at
        // 0x1 and enabled false.
        bitField |= 0x1;
        enabled = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean value) {
        bitField |= 0x2;
        visible = value;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setLocked(boolean value) {
        bitField |= 0x4;
        locked = value;
    }

    public final boolean isMuted() {
        return muted;
    }

    public final void setMuted(boolean value) {
        bitField |= 0x8;
        muted = value;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean value) {
        bitField |= 0x10;
        hidden = value;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final void setPinned(boolean value) {
        bitField |= 0x20;
        pinned = value;
    }

    public final boolean isArchived() {
        return archived;
    }

    public final void setArchived(boolean value) {
        bitField |= 0x40;
        archived = value;
    }

    @Override
    public final Object dynamicMethod(int operation) {
        // Uses the same codes as the other messages: 1 for the byte 1, 3 for the layout, 4 for a
        // new message, 5 for a FlagAdapter, 6 for the default and 7 for the parser. Other codes
        // throw NullPointerException.
        switch (operation) {
            case 1: return (byte) 1;
            case 3: {
                // Eight entries, one per table slot, are passed with the layout string into
                // MessageLayout.
                Object[] objects = new Object[]{"", "", "", "", "", "", "", ""};
                return new MessageLayout(DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 4: return new SettingsMessage2();
            case 5: return new FlagAdapter(DEFAULT_INSTANCE);
            case 6: return DEFAULT_INSTANCE;
            case 7: {
                // Double-checked locking creates at most one LazyParser, and the volatile field
                // makes it visible to other threads.
                MessageParser parser = DEFAULT_PARSER;
                if (parser == null) {
                    synchronized (SettingsMessage2.class) {
                        parser = DEFAULT_PARSER;
                        if (parser == null) {
                            parser = new LazyParser(DEFAULT_INSTANCE);
                            DEFAULT_PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default: throw null;

        }
    }

    private static volatile MessageParser DEFAULT_PARSER;
}
