/*
 * Message type holding a status number, a boolean flag and three strings, each tracked by its own
 * bit in bitField0 for the has-checks. A single shared default instance is created and passed to
 * the base class's static m when the class loads. The q method maps a request number to an object:
 * a byte marker, a field-description object built over the default instance, a new empty message,
 * a builder, the default instance itself, or a parser that is created once and cached.
 */
package unnamed;

public final class ProfileData extends lw2 {
    private static volatile rx2 PARSER;
    private static final ProfileData DEFAULT_INSTANCE = new ProfileData();
    private int bitField0;
    private int statusValue;
    private boolean flagTwo_;
    private String name_ = "";
    private String description_ = "";
    private String icon_ = "";

    static {
        lw2.m(ProfileData.class, DEFAULT_INSTANCE);
    }

    public static ProfileData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Maps the stored status to its enum number; unknown values map to 1.
     */
    public final int getStatusNumber() {
        int status;
        switch (statusValue) {
            case 0: status = 1; break;
            case 1: status = 2; break;
            case 2: status = 3; break;
            case 3: status = 4; break;
            case 4: status = 5; break;
            default: status = 0; break;
        }
        // A switch result of 0 means statusValue was outside 0–4, so the result falls back to 1; a
        // statusValue of 0 also gives 1, and 3 gives 4.
        if (status == 0) {
            return 1;
        }
        return status;
    }

    /**
     * Request numbers other than 1 and 3–7 reach the default branch, whose throw null raises a
     * NullPointerException.
     */
    @Override
    public final Object q(int method) {
        switch (method) {
            case 1: {
                return (byte) 1;
            }
            case 3: {
                Object[] objects = new Object[] {"", "", wu2.c, "", "", "", ""};
                return new vx2(DEFAULT_INSTANCE, "", objects);
            }
            case 4: {
                return new ProfileData();
            }
            case 5: {
                return new ProfileDataBuilder(DEFAULT_INSTANCE);
            }
            case 6: {
                return DEFAULT_INSTANCE;
            }
            case 7: {
                // Double-checked locking: the volatile PARSER is read once without the lock and
                // again under the class lock, so concurrent first calls create only one jw2.
                rx2 parser = PARSER;
                if (parser == null) {
                    synchronized (ProfileData.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new jw2(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default: {
                throw null;
            }
        }
    }

    /**
     * Presence bits are 1 for status, 2 for flagTwo, 4 for name, 8 for description and 16 for
     * icon; each getter returns its field whatever the bit says.
     */
    public final boolean hasStatus() {
        return ((bitField0 & 1) != 0);
    }

    public final boolean hasFlagTwo() {
        return ((bitField0 & 0x00000002) != 0);
    }

    public final boolean isFlagTwo() {
        return flagTwo_;
    }

    public final boolean hasName() {
        return ((bitField0 & 0x00000004) != 0);
    }

    public final String getName() {
        return name_;
    }

    public final boolean hasDescription() {
        return ((bitField0 & 0x00000008) != 0);
    }

    public final String getDescription() {
        return description_;
    }

    public final boolean hasIcon() {
        return ((bitField0 & 0x00000010) != 0);
    }

    public final String getIcon() {
        return icon_;
    }
}
