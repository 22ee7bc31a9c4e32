/*
 * Concatenates two texts; either null text appears as the word null.
 */
package unnamed;

/** Concatenation of two texts. */
public final class TextConcat {
    private TextConcat() {
    }

    public static String join(String text, String more) {
        return String.valueOf(text) + more;
    }
}
