package unnamed;

// Stand-in for a renamed Google Play services internal: argument checks (an empty string, a null reference).
public final class Assert2 {
    public static String that(String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
