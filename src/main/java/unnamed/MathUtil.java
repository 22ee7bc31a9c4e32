/*
 * Static one-line helpers that return their result directly and keep no state. Several helpers
 * share the same body under different names.
 */
package unnamed;

/**
 * Small numeric and text helpers: clamping, blending, membership tests and builders.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * Same result as builder: a new StringBuilder holding a followed by b.
     */
    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder openBullet(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder join(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder join(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /** (a - b) * t + c */
    public static float align(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    /**
     * Same formula as align, and linear below is the same again.
     */
    public static float blend(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float linear(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equalsOrBothEmpty(String a, String b) {
        // A null and an empty string count as equal, so (null, "") gives true; otherwise equals
        // decides, and a null b with a non-empty a gives false.
        return isNullOrEmpty(a) ? isNullOrEmpty(b) : a.equals(b);
    }

    public static float clamp(float value, int min, int max) {
        // Checks min first, so with min above max the result is min for small values; clamp(5, 10,
        // 0) returns 10.
        return value < min ? min : (value > max ? max : value);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** b at t = 0, a at t = 1 */
    public static float lerp(float a, float b, float t) {
        // Unlike align, the offset is b itself: lerp(10, 2, 0.5) = (10 - 2) * 0.5 + 2 = 6.
        return (a - b) * t + b;
    }

    /** The two colors multiplied channel by channel (a tint). */
    public static int mixFade(int tint, int color) {
        return com.mimeno.util.Util.multiplyColors(tint, color);
    }

    /** value * factor / divisor + offset */
    public static int scaled(int value, int divisor, int factor, int offset) {
        // The product is taken before the integer division and can overflow; the division
        // truncates toward zero, so scaled(7, 2, 3, 1) = 21 / 2 + 1 = 11.
        return value * factor / divisor + offset;
    }

    public static boolean isEither(int v, int a, int b) {
        return v == a || v == b;
    }

    public static boolean oneOf3(int v, int a, int b, int c) {
        return v == a || v == b || v == c;
    }

    public static boolean isOneOfThree(byte v, int a, int b, int c) {
        // The byte is sign-extended before comparing, so a byte holding 0xFF matches -1 and not
        // 255.
        return v == a || v == b || v == c;
    }

    public static boolean oneOf4(int v, int a, int b, int c, int d) {
        return v == a || v == b || v == c || v == d;
    }

    public static boolean oneOf6(int v, int a, int b, int c, int d, int e, int f) {
        return v == a || v == b || v == c || v == d || v == e || v == f;
    }

    public static boolean isOneOfSix(int v, int a, int b, int c, int d, int e, int f) {
        return oneOf6(v, a, b, c, d, e, f);
    }

    public static boolean oneOf9(int v, int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        // The first six candidates go through oneOf6 and the last three are checked here.
        return oneOf6(v, a, b, c, d, e, f) || v == g || v == h || v == i;
    }

    /** The kind of a settings value for ordering mixed values: 1 boolean, 2 string, 3 long, 4 double (0: other). */
    public static int kindOf(Object value) {
        // null and any other type, such as Integer or Float, fall through to 0.
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof String) {
            return 2;
        }
        if (value instanceof Long) {
            return 3;
        }
        if (value instanceof Double) {
            return 4;
        }
        return 0;
    }
}
