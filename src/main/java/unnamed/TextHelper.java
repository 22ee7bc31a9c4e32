package unnamed;

/** A new builder starting with the separator when existing already holds text, else empty. */
public final class TextHelper {
    private TextHelper() {
    }

    public static StringBuilder concat(CharSequence existing, String separator) {
        return StringJoin.startFrom(existing, separator);
    }
}
