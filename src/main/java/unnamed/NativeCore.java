/*
 * Static helpers: string equality where null and empty match each other, and an int clamp to [min,
 * max].
 */
package unnamed;

/**
 * Comparison and clamping helpers.
 */
public final class NativeCore {
    private NativeCore() {
    }

    public static boolean equalsOrBothEmpty(String a, String b) {
        return (a == null || a.length() == 0) ? (b == null || b.length() == 0) : a.equals(b);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
