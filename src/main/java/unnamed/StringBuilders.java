package unnamed;

/** StringBuilder shorthands: a text followed by more, and several parts appended at once. */
public final class StringBuilders {
    private StringBuilders() {
    }

    /** A new builder holding text and then more, for further appends. */
    public static StringBuilder appended(String text, String more) {
        return new StringBuilder(String.valueOf(text)).append(more);
    }

    public static StringBuilder appendAll(StringBuilder sb, Object... parts) {
        for (Object part : parts) {
            sb.append(part);
        }
        return sb;
    }
}
