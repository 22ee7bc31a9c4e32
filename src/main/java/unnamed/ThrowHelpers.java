/*
 * Static helpers, each of which builds one exception from its arguments and throws it, so no
 * method here ever returns normally. Most build IllegalArgumentException or IllegalStateException
 * with a concatenated message. The rest throw a protocol-buffer parse exception type with an
 * optional message, or a runtime, assertion or index error.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzaeg;
import com.google.android.gms.internal.measurement.zzaeh;
import com.google.android.gms.internal.play_billing.zzgc;

import org.chromium.net.internal.com.google.protobuf.zzbd;
import org.chromium.net.internal.com.google.protobuf.zzbe;

/**
 * Helpers that always throw.
 */
public final class ThrowHelpers {

    public static void throwEncodingException() throws zzaeg {
        throw new zzaeg();
    }

    public static void throwLengthTooLarge(int length) {
        throw new IllegalArgumentException("Length too large: " + length + length);
    }

    public static void throwLengthTooLargeSum(int a, int b) {
        // The two numbers are joined with no separator, so 3 and 4 give "Length too large: 34".
        throw new IllegalArgumentException("Length too large: " + a + b);
    }

    public static void throwSubfieldNull(int type, Object classInfo) {
        // String concatenation prints a null classInfo as "null" rather than failing.
        throw new IllegalStateException("Source subfield " + type + " is present but null: " + classInfo);
    }

    public static void throwSubfieldNullFromObject(Object objectCount, int bytes) {
        // toString() is called directly, so a null objectCount throws NullPointerException instead
        // of this exception.
        throw new IllegalStateException("Source subfield " + bytes + " is present but null: " + objectCount.toString());
    }

    public static void throwConcatenatedArgs(Object context, Object arity, String maskedKey) {
        // The parts are joined in this order, maskedKey first, with no separators.
        throw new IllegalArgumentException(maskedKey + context + arity);
    }

    public static void throwWithMessage(Object result, String entry) {
        throw new IllegalArgumentException(entry + result);
    }

    public static void throwRuntime(String resourceId) {
        throw new RuntimeException(resourceId);
    }

    public static void throwAssertion(String sql, Throwable e) {
        // The message and the cause are both kept on the AssertionError.
        throw new AssertionError(sql, e);
    }

    public static void throwParserException() throws zzbd {
        throw new zzbd();
    }

    public static void throwNegativeSerializedSize(int size, int adGridJsonStr) {
        // The first argument only sets the builder's initial capacity. The message shows the
        // second argument, so (16, -2) reads "serialized size must be non-negative, was -2".
        throw new IllegalStateException(new StringBuilder(size).append((Object) "serialized size must be non-negative, was ").append(adGridJsonStr).toString());
    }

    public static void throwInvalidReadResult(int fileSize, Object shift) {
        // The message starts with the second argument's string form and then gives the count that
        // was returned.
        throw new IllegalStateException(shift + "#read(byte[]) returned invalid result: " + fileSize + "\nThe InputStream implementation is buggy.");
    }

    public static void throwIndexOutOfBounds(String e) {
        throw new IndexOutOfBoundsException(e);
    }

    public static void throwProtoParseException(String message) throws zzbe {
        throw new zzbe(message);
    }

    public static void throwProtoDecodeException(String message) throws zzgc {
        throw new zzgc(message);
    }

    public static void throwProtoInvalidException(String message) throws zzaeh {
        throw new zzaeh(message);
    }
}
