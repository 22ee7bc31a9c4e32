/*
 * Concatenation helpers that turn a null first part into the text "null" through String.valueOf,
 * so they don't fail on it.
 */
package unnamed;

/** Text concatenation shorthands. */
public final class StringHelper {
    private StringHelper() {
    }

    public static String concat(String text, Object more) {
        return String.valueOf(text) + more;
    }

    public static String concat(String a, String b, String c) {
        return String.valueOf(a) + b + c;
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(String.valueOf(text));
    }
}
