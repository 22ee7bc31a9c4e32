/*
 * Static text helpers that hold no state. Many two-part methods return the same a + b under
 * different names. The builder methods either start a new StringBuilder or append to a given one
 * and return it or its text. A few tests, an exception factory, a logger and a capacity formula
 * sit beside them.
 */
package unnamed;

import java.util.Iterator;

/**
 * String building shortcuts: joins and builders that the app code calls in place of inline
 * concatenation.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * This is plain + concatenation, so a null part appears as the text "null": concat(null, "x")
     * gives "nullx".
     */
    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String append(String a, String b) {
        return a + b;
    }

    public static String appendLine(String a, String b) {
        return a + b;
    }

    public static String appendText(String a, String b) {
        return a + b;
    }

    public static String separateWith(String a, String b) {
        return a + b;
    }

    public static String withSuffix(String a, String b) {
        return a + b;
    }

    public static String ensureSuffix(String a, String b) {
        return a + b;
    }

    /** prefix + value + suffix */
    public static String wrap(int value, String prefix, String suffix) {
        // The int is appended in decimal: wrap(5, "(", ")") gives "(5)".
        return prefix + value + suffix;
    }

    public static StringBuilder builderOf(String a, String b) {
        // new StringBuilder(a) throws NullPointerException when a is null, unlike
        // StringHelper.newBuilder, which goes through String.valueOf.
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder newBuilder(String a) {
        return new StringBuilder(a);
    }

    public static StringBuilder newBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder startBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder startWith(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder joinWith(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /** Appends value and suffix to builder and returns the whole text. */
    public static String appendToString(int value, String suffix, StringBuilder builder) {
        // The builder is changed in place and keeps the appended text, and the returned String is
        // a snapshot of it: a builder holding "Total " with 3 and " items" gives "Total 3 items".
        return builder.append(value).append(suffix).toString();
    }

    public static String appendTo(String a, String b, StringBuilder builder) {
        return builder.append(a).append(b).toString();
    }

    public static String build(int value, String suffix, StringBuilder builder) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendAndBuild(int value, String suffix, StringBuilder builder) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendCount(int value, String suffix, StringBuilder builder) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendToString(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    public static StringBuilder appendAll(StringBuilder builder, String a, String b, String c, String d) {
        return builder.append(a).append(b).append(c).append(d);
    }

    public static StringBuilder appendParts(StringBuilder builder, String a, String b, String c, String d) {
        return builder.append(a).append(b).append(c).append(d);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equalsOrBothEmpty(String a, String b) {
        // null and "" count as equal, so equalsOrBothEmpty(null, "") is true. ("a", null) is false
        // because "a" is not empty and "a".equals(null) is false.
        return isNullOrEmpty(a) ? isNullOrEmpty(b) : a.equals(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix, boolean ignoreCase) {
        // regionMatches compares prefix.length() chars from index 0 and returns false when s is
        // shorter than prefix. With ignoreCase false this is a case-sensitive startsWith, and a
        // null s or prefix throws NullPointerException.
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** The exception for an entry that must not be there. */
    public static IllegalStateException failOnEntry(Iterator iterator) {
        // iterator.next() is read to put the entry into the message, so the iterator moves one
        // step. On an exhausted iterator, next() throws NoSuchElementException before this
        // exception is built.
        return new IllegalStateException("Unexpected entry: " + iterator.next());
    }

    /** Library role: reports a malformed input; the caller then returns null. */
    public static void fail(String message) {
        // This only writes a warning to the Android log under the tag "StringUtil" and returns
        // normally, so stopping is left to the caller.
        android.util.Log.w("StringUtil", message);
    }

    /** A new builder holding text and then more, for further appends. */
    public static StringBuilder concatWith(String text, String more) {
        return new StringBuilder(String.valueOf(text)).append(more);
    }

    /** builder + the parts, as a String. */
    public static String joinInto(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    /** A grown array capacity: length * mul / div + add, at least min (10 for the lists). */
    public static int growCapacity(int length, int mul, int div, int add, int min) {
        // The integer division runs after the multiply: length 10, mul 3, div 2, add 1 gives
        // 10*3/2+1 = 16. Length 0 with add 0 falls back to min.
        return Math.max(length * mul / div + add, min);
    }
}
