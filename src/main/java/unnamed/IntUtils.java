/*
 * Static checks for whether an int equals one of two, three or six given values, each built from
 * == comparisons; equalsAny and isAnyOf2 always give the same result.
 */
package unnamed;

/** Whether a value is one of a few constants. */
public final class IntUtils {
    private IntUtils() {
    }

    public static boolean equalsAny(int v, int a, int b) {
        return v == a || v == b;
    }

    public static boolean isAnyOf2(int v, int a, int b) {
        return v == a || v == b;
    }

    public static boolean isAnyOf3(int v, int a, int b, int c) {
        return v == a || v == b || v == c;
    }

    public static boolean isAnyOf6(int v, int a, int b, int c, int d, int e, int f) {
        return v == a || v == b || v == c || v == d || v == e || v == f;
    }
}
