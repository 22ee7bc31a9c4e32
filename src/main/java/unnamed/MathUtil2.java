package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

/**
 * Helpers for the app's enum-like int codes (a code v has ordinal v - 1 and is stored as that
 * ordinal), interpolation, form fields and texts built from string resources.
 */
public final class MathUtil2 {
    private MathUtil2() {
    }

    // int codes 1..n -------------------------------------------------------------------------
    /** The codes 1..n, indexed by ordinal. */
    public static int[] values(int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int[] slotMap(int n) {
        return values(n);
    }

    public static int[] modeValues(int n) {
        return values(n);
    }

    public static int ordinal(int code) {
        return code - 1;
    }

    public static int slotIndex(int code) {
        return code - 1;
    }

    public static int indexOfSlot(int code) {
        return code - 1;
    }

    public static int toItemId(int code) {
        return code - 1;
    }

    /** The stored form of a code: its ordinal as text. */
    public static String toName(int code) {
        return String.valueOf(code - 1);
    }

    public static String asString(int code) {
        return String.valueOf(code - 1);
    }

    /** Closes the resource (a cursor, a stream). */
    public static void closeResource(AutoCloseable resource) throws Exception {
        resource.close();
    }

    // numbers --------------------------------------------------------------------------------
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clampFloat(float value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** b at t = 0, a at t = 1 */
    public static float lerp(float a, float b, float t) {
        return (a - b) * t + b;
    }

    public static float lerp(int a, int b, float t) {
        return (a - b) * t + b;
    }

    /** (a - b) * t + c */
    public static float lerp(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float interpolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float align(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float alignOffset(int a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float diffScaleAdd(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static float extrapolate(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }

    public static boolean isAnyOf(int v, int a, int b, int c) {
        return v == a || v == b || v == c;
    }

    // lists ------------------------------------------------------------------------------------
    /** The n-th element from the end (1 is the last). */
    public static Object fromEnd(int n, ArrayList list) {
        return list.get(list.size() - n);
    }

    public static Object getFromEnd(int n, ArrayList list) {
        return list.get(list.size() - n);
    }

    public static Object pick(int n, ArrayList list) {
        return list.get(list.size() - n);
    }

    /** Adds a form field name=value to a request's field list. */
    public static void addParam(String name, String value, ArrayList fields) {
        fields.add(new FormField(name, value));
    }

    public static void addField(String name, String value, ArrayList fields) {
        fields.add(new FormField(name, value));
    }

    public static void sendEvent(String name, String value, ArrayList fields) {
        fields.add(new FormField(name, value));
    }

    public static void logPairs(String name, String value, ArrayList fields) {
        fields.add(new FormField(name, value));
    }

    // texts ------------------------------------------------------------------------------------
    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder startBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder toBuilder(String s) {
        return new StringBuilder(s);
    }

    /** Appends the string resource and the separator. */
    public static StringBuilder appendLabel(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator);
    }

    public static StringBuilder appendResText(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator);
    }

    public static StringBuilder appendStringRes(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator);
    }

    /** Appends the string resource and returns the whole text. */
    public static String appendString(int resId, Context context, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    public static String appendRes(int resId, Context context, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    public static String formatRes(int resId, Context context, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    public static String resourceWithPrefix(int resId, Context context, StringBuilder builder) {
        return builder.append(context.getString(resId)).toString();
    }

    /** Appends prefix and value to the spanned text. */
    public static SpannableStringBuilder appendNumber(StringBuilder prefix, int value, SpannableStringBuilder builder) {
        return builder.append(prefix.append(value));
    }

    /** Orders two kinds of MathUtil.kindOf. */
    public static int compareKinds(int a, int b) {
        return Integer.compare(a, b);
    }

    /** The ordinal of a code of values(n): code - 1. */
    public static int ordinalOf(int code) {
        return code - 1;
    }

    /** The index of a code of values(n): code - 1. */
    public static int toIndex(int code) {
        return code - 1;
    }

    /** Appends "+value" to line and line to text. */
    public static void appendBonus(StringBuilder line, int value, android.text.SpannableStringBuilder text) {
        text.append(line.append('+').append(value));
    }

    /** y of the line through (xm, ym) with slope m, at x (a perpendicular bisector). */
    public static float perpendicularY(float x, float xm, float m, float ym) {
        return m * (x - xm) + ym;
    }
}
