package unnamed;

import android.text.SpannableStringBuilder;

/**
 * Index arithmetic for grids and centring, and the short texts built around numbers.
 */
public final class IndexUtil {
    private IndexUtil() {
    }

    /** row * width + column + step: the cell step places right of (row, column) */
    public static int toIndex(int row, int width, int column, int step) {
        return row * width + column + step;
    }

    public static int offsetIndex(int row, int width, int column, int step) {
        return row * width + column * step;
    }

    public static int hashIndex(int a, int factor, int b, int step) {
        return a * factor + b * step;
    }

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /** (outer - inner) / divisor + offset: the start that centres inner in outer */
    public static int centerOffset(int outer, int inner, int divisor, int offset) {
        return (outer - inner) / divisor + offset;
    }

    public static int centerStart(int outer, int inner, int divisor, int offset) {
        return (outer - inner) / divisor + offset;
    }

    /** prefix + number */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }

    public static String join(int value, String prefix) {
        return prefix + value;
    }

    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }

    public static String prefixCode(int value, String prefix) {
        return prefix + value;
    }

    public static String plus(int value, String prefix) {
        return prefix + value;
    }

    public static String indexPrefix(int value, String prefix) {
        return prefix + value;
    }

    public static String key(int value, String prefix) {
        return prefix + value;
    }

    public static String appendIndex(int value, String prefix, StringBuilder builder) {
        return builder.append(prefix).append(value).toString();
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static String joinLines(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    public static String concat(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String appendPair(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** The text with the first occurrence of target replaced. */
    public static String replaceFirst(String text, String target, String replacement) {
        int i = text.indexOf(target);
        return i < 0 ? text : text.substring(0, i) + replacement + text.substring(i + target.length());
    }

    /** A builder that starts with the separator when text already has content. */
    public static StringBuilder startLine(SpannableStringBuilder text, String separator) {
        return new StringBuilder(text.length() > 0 ? separator : "");
    }

    public static StringBuilder concat(SpannableStringBuilder text, String separator) {
        return startLine(text, separator);
    }

    public static StringBuilder withSeparator(SpannableStringBuilder text, String separator) {
        return startLine(text, separator);
    }

    /** prefix + actual + middle + expected (a size mismatch message). */
    public static String formatMismatch(int actual, int expected, String prefix, String middle) {
        return prefix + actual + middle + expected;
    }

    /** The error list of a failed parse (the ads SDK records the messages). */
    public static ErrorLog errorsFor(Throwable error) {
        return ErrorLog.of(error);
    }
}
