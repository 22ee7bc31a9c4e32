package unnamed;

/** Joining texts: plain concatenation, and a separator that is only used after existing text. */
public final class StringJoin {
    private StringJoin() {
    }

    public static String concat(String text, String more) {
        return String.valueOf(text) + more;
    }

    /** A new builder starting with the separator when existing already holds text, else empty. */
    public static StringBuilder startFrom(CharSequence existing, String separator) {
        return new StringBuilder(existing != null && existing.length() > 0 ? separator : "");
    }
}
