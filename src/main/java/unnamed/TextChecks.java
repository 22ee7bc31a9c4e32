package unnamed;

/** Null-safe text tests. */
public final class TextChecks {
    private TextChecks() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** The same text, ignoring case (author names); false when either is null. */
    public static boolean sameText(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }
}
