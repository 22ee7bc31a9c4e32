/*
 * Named constants pairing a prefix name with an index from 0 to 4. The same name appears under
 * several indices as separate objects, so constants must be compared by identity, not by name.
 * toString returns the stored name for indices 0 to 4 and falls back to Object.toString for any
 * other index.
 */
package unnamed;

public final class PrefixType {
    public static final PrefixType TINK_0;
    public static final PrefixType CRUNCHY_0;
    public static final PrefixType NO_PREFIX_0;
    public static final PrefixType TINK_1;
    public static final PrefixType CRUNCHY_1;
    public static final PrefixType NO_PREFIX_1;
    public static final PrefixType TINK_2;
    public static final PrefixType CRUNCHY_2;
    public static final PrefixType LEGACY_2;
    public static final PrefixType NO_PREFIX_2;
    public static final PrefixType TINK_3;
    public static final PrefixType NO_PREFIX_3;
    public static final PrefixType TINK_4;
    public static final PrefixType CRUNCHY_4;
    public static final PrefixType NO_PREFIX_4;
    public final int index;
    /**
     * Not final, so the printed name can be changed after construction.
     */
    public String name;

    static {
        TINK_0 = new PrefixType("TINK", 0);
        CRUNCHY_0 = new PrefixType("CRUNCHY", 0);
        NO_PREFIX_0 = new PrefixType("NO_PREFIX", 0);
        TINK_1 = new PrefixType("TINK", 1);
        CRUNCHY_1 = new PrefixType("CRUNCHY", 1);
        NO_PREFIX_1 = new PrefixType("NO_PREFIX", 1);
        TINK_2 = new PrefixType("TINK", 2);
        CRUNCHY_2 = new PrefixType("CRUNCHY", 2);
        LEGACY_2 = new PrefixType("LEGACY", 2);
        NO_PREFIX_2 = new PrefixType("NO_PREFIX", 2);
        TINK_3 = new PrefixType("TINK", 3);
        NO_PREFIX_3 = new PrefixType("NO_PREFIX", 3);
        TINK_4 = new PrefixType("TINK", 4);
        CRUNCHY_4 = new PrefixType("CRUNCHY", 4);
        NO_PREFIX_4 = new PrefixType("NO_PREFIX", 4);
    }
    public PrefixType(final String s, final int n) {
        this.index = n;
        this.name = s;
    }

    /**
     * Leaves name null, so toString on such an instance with an index from 0 to 4 returns null.
     */
    public PrefixType(final int n) {
        this.index = n;
    }

    @Override
    public String toString() {
        // Each case from 0 to 4 returns name; e.g. TINK_3 prints TINK, while new PrefixType("X",
        // 7) prints the default class-and-hash form.
        switch (this.index) {
            case 0: {
                return this.name;
            }
            case 1: {
                return this.name;
            }
            case 2: {
                return this.name;
            }
            case 3: {
                return this.name;
            }
            case 4: {
                return this.name;
            }
            default: {
                return super.toString();
            }
        }
    }
}
