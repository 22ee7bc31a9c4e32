package unnamed;

/** Small value helpers: empty text, inclusive ranges, clamping, interpolation, null-safe equality. */
public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** lo <= value <= hi */
    public static boolean inRange(int value, int lo, int hi) {
        return value >= lo && value <= hi;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /** from at t = 0, to at t = 1. */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
