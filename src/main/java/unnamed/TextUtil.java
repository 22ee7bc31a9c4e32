package unnamed;

/** Text shorthands: concatenation, a builder of two parts, a line break only after existing text. */
public final class TextUtil {
    private TextUtil() {
    }

    public static String concat(String text, String more) {
        return String.valueOf(text) + more;
    }

    public static StringBuilder builder(String text, String more) {
        return new StringBuilder(String.valueOf(text)).append(more);
    }

    /** A new builder starting with the separator when existing already holds text, else empty. */
    public static StringBuilder newlineBuilder(CharSequence existing, String separator) {
        return StringJoin.startFrom(existing, separator);
    }
}
