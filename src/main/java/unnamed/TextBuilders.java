package unnamed;

import android.content.Context;

/** StringBuilder shorthands for labels: a resource text and a separator, a prefixed value. */
public final class TextBuilders {
    private TextBuilders() {
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    /** Appends the resource text and then the separator to builder. */
    public static StringBuilder appendResource(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator);
    }

    /** builder + prefix + value, as a String. */
    public static String appendWithPrefix(Object value, String prefix, StringBuilder builder) {
        return builder.append(prefix).append(value).toString();
    }
}
