/*
 * Static helpers used across the program, plus an abstract base whose subclasses supply a clock,
 * action scheduling, and handling for frames, errors, responses, timeouts and config. The helpers
 * cover ARGB colour arithmetic on packed ints, compact length-prefixed encodings over Data
 * streams, precondition checks that format a message before failing, array and byte concatenation
 * and xor, future wrapping and blocking retrieval, zip extraction, recursive deletion and
 * component builders. The encoding readers and writers only work in matching pairs. The static
 * methods keep no mutable state; the three pool fields are created once at class load.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.mimeno.jcross.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class CommonUtils {
    public static final IndexedFactory smallBufferPool = new IndexedFactory(27);
    public static final IntBox mediumBufferPool = new IntBox(4);
    public static final IndexedProvider largeBufferPool = new IndexedProvider(5);

    public abstract long getTimestamp();

    public abstract void scheduleAction(long timeoutMillis, ActionType callableType, ActionExtra unused, FrameData assetIdData);

    public abstract void onError(ErrorData unused);

    public abstract void onResponse(ResponseData unused);

    public abstract void handleFrame(FrameData assetIdData, long elapsedRealtime, boolean isRequester, boolean unused);

    public abstract void onTimeout(long timeoutMillis, TimeoutData count);

    public abstract void setConfig(ByteSource source);

    /**
     * Assembles four bytes starting at offset, most significant first, so bytes 0x12 0x34 0x56
     * 0x78 give 0x12345678. Each byte is masked with 0xFF so a negative byte does not sign-extend
     * over the higher bits. offset + 3 must lie inside buffer or an ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public static int readBigEndianInt(int offset, byte[] buffer) {
        return ((buffer[offset] & 0xFF) << 24) |
                ((buffer[offset + 1] & 0xFF) << 16) |
                ((buffer[offset + 2] & 0xFF) << 8) |
                (buffer[offset + 3] & 0xFF);
    }

    public static FailedFuture fromThrowable(Throwable throwable) {
        // The getClass() call serves only to throw NullPointerException on a null throwable before
        // the failed future is built.
        throwable.getClass();
        return new FailedFuture(throwable);
    }

    public static ImmediateValue optionalOf(Object obj) {
        // Every null maps to the one shared NULL_VALUE instance instead of a fresh wrapper.
        return obj == null ? ImmediateValue.NULL_VALUE : new ImmediateValue(obj);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Treats null and "" as the same value. ("", null) is true, (null, "a") is false, and two
     * non-empty strings are compared with String.equals.
     */
    public static boolean equalsOrBothEmpty(String a, String b) {
        boolean aEmpty = a == null || a.length() == 0;
        boolean bEmpty = b == null || b.length() == 0;
        if (aEmpty != bEmpty) {
            return false;
        }
        if (aEmpty) {
            return true;
        }
        return a.equals(b);
    }

    public static float lerp(float startValue, float endValue, float fraction) {
        // The arguments reach MathUtil2.interpolate reordered as (end, start, fraction, start), so
        // the formula applied is whatever that method does with this order.
        return MathUtil2.interpolate(endValue, startValue, fraction, startValue);
    }

    /**
     * Scales each RGB channel by alpha/255, darkening towards black, and always returns a fully
     * opaque colour. Example: 0x808080 with alpha 128 gives 128*128/255 = 64 per channel, which is
     * 0xFF404040. At alpha 255 the colour is kept and only made opaque.
     */
    public static int applyAlpha(int color, int alpha) {
        if (alpha != 255) {
            int r = ((color >> 16) & 0xFF) * alpha / 255;
            int g = ((color >> 8) & 0xFF) * alpha / 255;
            int b = (color & 0xFF) * alpha / 255;
            color = (r << 16) | (g << 8) | b;
        }
        return 0xFF000000 | color;
    }

    /**
     * Moves each channel towards white by scaling its distance from 255. A channel of 0 with alpha
     * 128 becomes 255 - 255*128/255 = 127. The result is always opaque.
     */
    public static int screenWithAlpha(int color, int alpha) {
        if (alpha != 255) {
            int r = 255 - (((255 - ((color >> 16) & 0xFF)) * alpha) / 255);
            int g = 255 - (((255 - ((color >> 8) & 0xFF)) * alpha) / 255);
            int b = 255 - (((255 - (color & 0xFF)) * alpha) / 255);
            color = (r << 16) | (g << 8) | b;
        }
        return 0xFF000000 | color;
    }

    /**
     * Interpolates all four channels linearly, including alpha; the early returns pin factors at
     * or beyond 0 and 1 to the end colours. Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give 127.5,
     * truncated to 127, per RGB channel, which is 0xFF7F7F7F. The >>> shifts keep the alpha byte
     * from sign-extending.
     */
    public static int blendColors(int color1, int color2, float factor) {
        if (factor <= 0.0f) {
            return color1;
        }
        if (factor >= 1.0f) {
            return color2;
        }
        float inverse = 1.0f - factor;
        return ((int) ((color2 & 0xFF) * factor + (color1 & 0xFF) * inverse)) |
                (((int) (((color2 >>> 24) & 0xFF) * factor + ((color1 >>> 24) & 0xFF) * inverse)) << 24) |
                (((int) (((color2 >>> 16) & 0xFF) * factor + ((color1 >>> 16) & 0xFF) * inverse)) << 16) |
                (((int) (((color2 >>> 8) & 0xFF) * factor + ((color1 >>> 8) & 0xFF) * inverse)) << 8);
    }

    /**
     * Alternates characters s1[0], s2[0], s1[1] and so on, so "ace" and "bd" give "abcde". s1 must
     * be the same length as s2 or exactly one longer. Any other difference goes to
     * Check.illegalArgument, and null is returned if that call returns.
     */
    public static String interleave(String s1, String s2) {
        int lengthDiff = s1.length() - s2.length();
        if (lengthDiff < 0 || lengthDiff > 1) {
            Check.illegalArgument("Invalid input received");
            return null;
        }

        int result_length = s1.length() + s2.length();
        StringBuilder result = new StringBuilder(result_length);

        for (int i = 0; i < s1.length(); i++) {
            result.append(s1.charAt(i));
            if (s2.length() > i) {
                result.append(s2.charAt(i));
            }
        }

        return result.toString();
    }

    public static int scaleAlpha(int color, int alpha) {
        // Multiplies the existing alpha byte by alpha/255 and leaves RGB untouched. For example,
        // alpha 0x80 scaled by 128 becomes 128*128/255 = 64.
        int combinedAlpha = ((color >> 24) & 0xFF) * alpha / 255;
        return (color & 0x00FFFFFF) | (combinedAlpha << 24);
    }

    public static int multiplyColor(int color1, int color2) {
        // Takes the product of each channel pair normalised by 255, so 0xFFFFFFFF acts as the
        // identity. Integer division truncates, so 128 * 128 / 255 gives 64.
        int a = ((color1 >> 24) & 0xFF) * ((color2 >> 24) & 0xFF) / 255;
        int r = ((color1 >> 16) & 0xFF) * ((color2 >> 16) & 0xFF) / 255;
        int g = ((color1 >> 8) & 0xFF) * ((color2 >> 8) & 0xFF) / 255;
        int b = (color1 & 0xFF) * (color2 & 0xFF) / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Multiply/xor-shift mixing of an int into a well-spread hash.
    public static int hashInt(int i) {
        // The int multiplications wrap modulo 2^32, and this wrapping is part of the mixing.
        i *= 1540483477;
        int i2 = (i ^ (i >>> 24)) * 1540483477 ^ 0x7babd91d;
        int i3 = (i2 ^ (i2 >>> 13)) * 1540483477;
        return i3 ^ (i3 >>> 15);
    }

    public static Result wrapFuture(Result result) {
        // A result that is already done is returned as it is. Otherwise a NonCancellingFuture that
        // points at the original is created and registered as its listener through
        // SameThreadExecutor. What the outer future does on completion is decided inside
        // NonCancellingFuture.
        if (result.isDone()) {
            return result;
        }
        NonCancellingFuture outer = new NonCancellingFuture();
        outer.delegate = result;
        result.addListener(outer, SameThreadExecutor.INSTANCE);
        return outer;
    }

    /**
     * The overloads test one value against two to seven, or nine, candidates using short-circuit
     * ==; there is no overload for eight candidates.
     */
    public static boolean equalsAny(int _this, int other1, int other2) {
        return _this == other1 || _this == other2;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3) {
        return _this == other1 || _this == other2 || _this == other3;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3, int other4) {
        return _this == other1 || _this == other2 || _this == other3 || _this == other4;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3, int other4, int other5) {
        return _this == other1 || _this == other2 || _this == other3 || _this == other4 || _this == other5;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3, int other4, int other5, int other6) {
        return _this == other1 || _this == other2 || _this == other3 || _this == other4 || _this == other5 || _this == other6;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3, int other4, int other5, int other6, int other7) {
        return _this == other1 || _this == other2 || _this == other3 || _this == other4 || _this == other5 || _this == other6 || _this == other7;
    }

    public static boolean equalsAny(int _this, int other1, int other2, int other3, int other4, int other5, int other6, int other7, int other8, int other9) {
        return _this == other1 || _this == other2 || _this == other3 || _this == other4 || _this == other5 || _this == other6 || _this == other7 || _this == other8 || _this == other9;
    }

    public static ads_mobile_sdk.NumberedEnum valueOfNumber(int number) throws Exception {
        // Looks the number up in NumberedEnum.BY_NUMBER. An unmapped number throws a checked
        // Exception whose message carries this class's name and the number.
        ads_mobile_sdk.NumberedEnum result = (ads_mobile_sdk.NumberedEnum) ads_mobile_sdk.NumberedEnum.BY_NUMBER.get(number);
        if (result == null) {
            throw new Exception("Invalid for value enum " + CommonUtils.class.getName() + ": " + number);
        } else {
            return result;
        }
    }

    public static PropertyRef createHandle(Class declaringClass, String methodName, String desc) {
        // Builds a property reference with no bound receiver and flags 0 from the given class,
        // name and descriptor.
        return new PropertyRef(ReferenceBase.NO_RECEIVER, declaringClass, methodName, desc, 0);
    }

    /**
     * Works like applyAlpha but keeps alpha in the top byte instead of forcing opacity, which
     * gives premultiplied ARGB: 0xFFFFFF with alpha 128 becomes 0x80808080. At alpha 255 the
     * colour is only made opaque.
     */
    public static int premultiplyColor(int color, int alpha) {
        if (alpha == 255) {
            return 0xFF000000 | color;
        }
        int r = ((color >> 16) & 0xFF) * alpha / 255;
        int g = ((color >> 8) & 0xFF) * alpha / 255;
        int b = (color & 0xFF) * alpha / 255;
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    public static Object invokeUnlessBlank(String str, Invoker invoker) {
        // A string that StringChecks.isBlank reports as blank returns null without calling the
        // invoker.
        if (StringChecks.isBlank(str)) {
            return null;
        } else {
            return invoker.invoke(str);
        }
    }

    // One byte for values below 128, otherwise two bytes with the high bit of the first set.
    public static int readCompactInt(DataInputStream in) throws IOException {
        byte first = in.readByte();
        int found = first & 0xFF;
        if (found < 128) {
            return found;
        }

        // In the two-byte form the first byte's low 7 bits are the high part, so 0x81 0x2C decodes
        // to (1 << 8) | 0x2C = 300. The largest value is 0x7FFF. writeCompactInt is the matching
        // writer.
        return ((first & 0x7F) << 8) | (in.readByte() & 0xFF);
    }

    public static int spreadByte(int b) {
        // Copies the low byte into all four bytes, so 0xAB gives 0xABABABAB. b must be 0..255, or
        // its higher bits overlap the copies.
        return b | (b << 8) | (b << 16) | (b << 24);
    }

    // One short for values below 32768, otherwise two shorts with the high bit of the first set.
    public static int readCompactInt32(DataInputStream in) throws IOException {
        short first = in.readShort();
        int found = first & 0xFFFF;
        if (found < 32768) {
            return found;
        }

        // In the two-short form the first short's low 15 bits become the top half, so any
        // non-negative int fits. writeCompactInt32 is the matching writer.
        return ((first & 0x7FFF) << 16) | (in.readShort() & 0xFFFF);
    }

    public static Object[] concatArrays(Object[] first, Object[] rest) {
        int length = first.length;
        // Arrays.copyOf gives the result the runtime component type of first, so an element of
        // rest that does not fit that type throws ArrayStoreException.
        Object[] result = Arrays.copyOf(first, length + rest.length);
        System.arraycopy(rest, 0, result, length, rest.length);
        return result;
    }

    public static String readShortString(DataInputStream in) throws IOException {
        // The length is one unsigned byte, so strings hold at most 255 bytes, decoded with the
        // platform default charset. A zero length returns an empty string without reading further.
        // writeShortString is the matching writer.
        int size = in.readByte() & 0xFF;
        if (size == 0) {
            return new String();
        }

        byte[] buffer = new byte[size];
        in.readFully(buffer);
        return new String(buffer);
    }

    /**
     * Builds the message for a position check that has already failed. A negative index is
     * reported first; then a negative size goes to Check.illegalArgument; otherwise the index is
     * reported as greater than size. It never compares index with size itself.
     */
    public static String checkIndexMessage(int index, String desc, int size) {
        if (index < 0) {
            return MessageFormatter.format("%s (%s) must not be negative", desc, Integer.valueOf(index));
        }

        if (size < 0) {
            Check.illegalArgument(MessageText.join(size, "negative size: "));
            return null;
        } else {
            return MessageFormatter.format("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(index), Integer.valueOf(size));
        }
    }

    public static String readStringInto(DataInputStream in, byte[] buffer) throws IOException {
        // Uses the same format as readShortString but fills the caller's buffer instead of
        // allocating one per string. The buffer must hold the prefixed count, up to 255 bytes.
        int size = in.readByte() & 0xFF;
        if (size == 0) {
            return new String();
        }

        in.readFully(buffer, 0, size);
        return new String(buffer, 0, size);
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            // A failure is reported to ErrorLog.fail() with no message.
            ErrorLog.fail();
        }
    }

    public static String readLengthPrefixedString(DataInputStream in) throws IOException {
        // The length prefix uses the readCompactInt encoding inline, allowing up to 32767 bytes,
        // and a zero first byte means an empty string. For example, a prefix of 0x81 0x00 gives a
        // length of 256.
        byte first = in.readByte();
        int found = first & 0xFF;
        if (found == 0) {
            return new String();
        }

        int size;
        if (found >= 128) {
            size = ((first & 0x7F) << 8) | (in.readByte() & 0xFF);
        } else {
            size = found;
        }

        byte[] buffer = new byte[size];
        in.readFully(buffer);
        return new String(buffer);
    }

    public static void checkArgument(boolean _this, String str, Object o1) {
        // The message is formatted only when the check fails.
        if (!_this) {
            String s = MessageFormatter.format(str, o1);
            Check.illegalArgument(s);
        }
    }

    public static CallableTask submitCallable(Callable task, Executor len) {
        // The task is handed to the executor, and the same CallableTask object is returned so the
        // caller can observe its outcome.
        CallableTask runnable = new CallableTask(task);
        len.execute(runnable);
        return runnable;
    }

    public static void checkElementIndex(int index, int size) {
        // The valid range is 0 <= index < size. A negative index and an index at or past size get
        // different messages, and a negative size goes to Check.illegalArgument instead of
        // throwing IndexOutOfBoundsException.
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = MessageFormatter.format("%s (%s) must not be negative", "index", index);
            } else {
                if (size >= 0) {
                    message = MessageFormatter.format("%s (%s) must be less than size (%s)", "index", index, size);
                } else {
                    Check.illegalArgument(MessageText.join(size, "negative size: "));
                    return;
                }
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Extracts each file entry under path and returns true only after the whole archive has been
     * read. Any exception is printed and yields false, and the finally block closes the input
     * stream on every path. Directory entries are skipped; the folders come from mkdirs on each
     * file's parent. Files written before a failure stay on disk.
     */
    public static boolean unzipTo(File path, InputStream stream) {
        try {
            path.mkdirs();

            String outputCanonicalPath = path.getCanonicalPath();

            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(stream));
            byte[] readData = new byte[8192];

            ZipEntry entry;
            while (true) {
                entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    break;
                }

                if (!entry.isDirectory()) {
                    File output = new File(path, entry.getName());

                    // Refuse entries that would be written outside the target directory.
                    String canonicalPath = output.getCanonicalPath();
                    // Appending the separator keeps a sibling such as "/data/outX" from passing
                    // the prefix test for "/data/out".
                    if (!canonicalPath.startsWith(outputCanonicalPath + File.separator)) {
                        return false;
                    }

                    output.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(output);

                    int byteCount;
                    try {
                        while ((byteCount = zipInputStream.read(readData)) != -1) {
                            out.write(readData, 0, byteCount);
                        }
                    } finally {
                        // Closing in finally releases the file even when a read or write fails
                        // partway through an entry.
                        out.close();
                    }
                }

                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            return true;
        } catch (Exception e ) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {

            }
        }
    }

    public static void checkFutureNotNull(Result _this, String str, Object o1) {
        // Only a null result is reported, through Logger3.reportNull, and only then is the message
        // formatted.
        if (_this == null) {
            String s = MessageFormatter.format(str, o1);
            Logger3.reportNull(s);
        }
    }

    public static void writeCompactInt(DataOutputStream out, int value) throws IOException {
        // Values below 128 take one byte. Larger values write the high 7 bits with the top bit
        // set, then the low byte, so 300 becomes 0x81 0x2C. Only values up to 0x7FFF round-trip
        // through readCompactInt, and negative values take the one-byte branch.
        if (value < 128) {
            out.writeByte(value);
        } else {
            out.writeByte(0x80 | ((value >>> 8) & 0x7F));
            out.writeByte(value & 0xFF);
        }
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            Logger3.reportNull(str);
        }
    }

    public static void writeCompactInt32(DataOutputStream out, int value) throws IOException {
        // Values below 32768 take one short, and larger ones take two shorts with the first
        // short's top bit set. Every non-negative int round-trips through readCompactInt32, while
        // negative values take the one-short branch.
        if (value < 32768) {
            out.writeShort(value);
        } else {
            out.writeShort(0x8000 | ((value >>> 16) & 0x7FFF));
            out.writeShort(value & 0xFFFF);
        }
    }

    public static final void checkOffsetCount(long size, long offset, long byteCount) {
        // Passes only if offset and byteCount are both non-negative (their OR is negative if
        // either is) and offset + byteCount <= size. That last test is written as size - offset <
        // byteCount so the addition cannot overflow. Example: size 10, offset 8, byteCount 3 fails
        // because 10 - 8 = 2 < 3.
        if (!((offset | byteCount) < 0 || offset > size || size - offset < byteCount)) {
            return;
        } else {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static void writeShortString(DataOutputStream out, String str) throws IOException {
        // A null or empty string writes a single zero byte. Longer strings are cut to their first
        // 255 bytes in the default charset, which can split a multi-byte character.
        if (isNullOrEmpty(str)) {
            out.writeByte(0);
            return;
        }

        byte[] bytes = str.getBytes();
        int length = Math.min(bytes.length, 255);
        out.writeByte(length);
        out.write(bytes, 0, length);
    }

    public static void checkPositionIndex(int index, int size) {
        // A position index may equal size, so the range is 0 <= index <= size, unlike an element
        // index.
        if (index < 0 || index > size) {
            ThrowHelpers.throwIndexOutOfBounds(checkIndexMessage(index, "index", size));
        }
    }

    public static final void xorBuffers(ByteBuffer result, ByteBuffer a, ByteBuffer b, int length) {
        // Reads length bytes from a and from b and writes their xor to result, advancing the
        // position of all three buffers by length. Each buffer must have at least length bytes
        // remaining.
        if (length < 0 || a.remaining() < length || b.remaining() < length || result.remaining() < length) {
            Check.illegalArgument("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
            return;
        }

        for (int i = 0; i < length; i++) {
            byte xored = (byte) (a.get() ^ b.get());
            result.put(xored);
        }
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        // Requires 0 <= start <= end <= size. The message names the first bound that failed:
        // start, then end, then their order.
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size) {
                message = checkIndexMessage(start, "start index", size);
            } else if (end < 0 || end > size) {
                message = checkIndexMessage(end, "end index", size);
            } else {
                message = MessageFormatter.format("end index (%s) must not be less than start index (%s)", end, start);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    public static final byte[] xorBytes(byte[] a, int offset, byte[] b, int length) {

        // Xors length bytes of a, starting at offset, with the first length bytes of b into a new
        // array. For a = {1,2,3}, offset 1, b = {7,7} and length 2, the result is {2^7, 3^7} = {5,
        // 4}.
        if (length < 0 || a.length - length < offset || b.length - length < 0) {
            Check.illegalArgument("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
            return null;
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (a[i + offset] ^ b[i]);
        }

        return result;
    }

    public static void requireState(String str, boolean condition) {
        // Failure goes to Check.illegalState; the caller builds the message even when the
        // condition holds.
        if (!condition) {
            Check.illegalState(str);
        }
    }

    public static String getPlayServicesPackageName(Context context) {
        // Resolves the package that owns the bundled Play services string resource, and falls back
        // to the app's own package name when that resource is not found.
        try {
            Resources resources = context.getResources();
            return resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    public static float clampFloat(float value, float min, float max) {
        // Values below min return min and values above max return max. If min > max, min is
        // checked first. NaN fails both comparisons and is returned unchanged.
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static final ProtoMap mergeInto(Object target, Object map) {
        ProtoMap mut = (ProtoMap) target;
        ProtoMap with = (ProtoMap) map;
        // An empty map leaves target unchanged. Otherwise an immutable target is copied first and
        // never modified, so callers must use the returned map.
        if (!with.isEmpty()) {
            if (!mut.mutable) {
                mut = mut.mutableCopy();
            }

            mut.checkMutable();
            if (!with.isEmpty()) {
                mut.putAll(with);
            }
        }

        return mut;
    }

    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static byte[] concatByteArrays(byte[]... arrays) {
        // The lengths are summed first, and the sum is checked against Integer.MAX_VALUE before
        // each addition so it cannot overflow. If the limit would be passed, the error goes to
        // Logger3.reportError and null is returned. Otherwise the arrays are copied in order into
        // one result.
        int totalLength = 0;
        for (byte[] array : arrays) {
            if (totalLength <= Integer.MAX_VALUE - array.length) {
                totalLength += array.length;
            } else {
                Logger3.reportError("exceeded size limit");
                return null;
            }
        }

        byte[] result = new byte[totalLength];
        int writeIndex = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, writeIndex, array.length);
            writeIndex += array.length;
        }

        return result;
    }

    public static boolean containsInt(int[] numbers, int number) {
        // A linear scan that returns on the first match; an empty array gives false.
        for (int value : numbers) {
            if (value == number) {
                return true;
            }
        }

        return false;
    }

    public static void copyStream(InputStream in, OutputStream out) {
        try {
            // Copies in 64 KiB chunks, then closes in and flushes and closes out. Any throwable is
            // rethrown unchanged through sneakyThrow.
            byte[] buf = new byte[1024 * 64];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static ComponentSpec buildComponentFor(String level, String version) {
        // Registers a VersionInfo built from level and version as a component of type 1. Its
        // factory is a ContextValueProvider built from 0 and that fixed instance.
        VersionInfo userPlatformInfo = new VersionInfo(level, version);

        ComponentBuilder builder = ComponentSpec.builder(VersionInfo.class);
        builder.type = 1;
        builder.factory = new ContextValueProvider(0, userPlatformInfo);
        return builder.build();
    }

    public static void deleteRecursively(File dir) {
        // Works depth-first, deleting children before the directory itself, because File.delete
        // removes only empty directories.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    public static int blendSourceOver(int color, int alpha) {
        // Here color is the 0..255 scale and alpha is the ARGB value whose RGB is scaled, while
        // its own alpha byte is kept. A scale of 255 returns alpha unchanged. For example, color
        // 128 with alpha 0xFF808080 gives 0xFF404040.
        if (color == 255) {
            return alpha;
        }

        int r = ((alpha >> 16) & 0xFF) * color / 255;
        int g = ((alpha >> 8) & 0xFF) * color / 255;
        int b = (alpha & 0xFF) * color / 255;

        return (alpha & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    public static ComponentSpec buildContextComponent(String level, Diagnostics version) {
        // Works like buildComponentFor but also declares a required Context dependency, and its
        // factory is built from level, version and 5.
        ComponentBuilder builder = ComponentSpec.builder(VersionInfo.class);
        builder.type = 1;
        builder.add(Dependency.required(Context.class));
        builder.factory = new ContextValueProvider(level, version, 5);
        return builder.build();
    }

    public static Object getUninterruptibly(Future future) throws ExecutionException {
        // The future must already be done. Interrupts during get are caught and the get is
        // retried, and the finally block restores the thread's interrupt flag so callers still see
        // it. Failures of the future propagate as ExecutionException.
        if (!future.isDone()) {
            Check.illegalState(MessageFormatter.format("Future was expected to be done: %s", future));
            return null;
        }

        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable escapes without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    // ---- app-side helpers ---------------------------------------------------------------------------------------
    public static boolean areEqual(Object a, Object b) { return a == null ? b == null : a.equals(b); }
    /**
     * These aliases delegate to the helpers above, and the equalsAny-style variants below restate
     * the same == chains under other names.
     */
    public static boolean isEmpty(String s) { return isNullOrEmpty(s); }
    public static boolean matches(String a, String b) { return equalsOrBothEmpty(a, b); }
    public static int clamp(int value, int min, int max) { return clampInt(value, min, max); }
    /** (a - b) * t + c */
    public static float clampBlend(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * Does the same arithmetic as clampBlend, so a=5, b=3, t=2, c=1 gives (5-3)*2+1 = 5.
     */
    public static float diffScaleAdd(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * Delegates to com.mimeno.util.Util.mixHash, not to hashInt above.
     */
    public static int hashSeed(int seed) { return com.mimeno.util.Util.mixHash(seed); }
    public static boolean equalsEither(int v, int a, int b) { return v == a || v == b; }
    public static boolean equalsAny2(int v, int a, int b) { return v == a || v == b; }
    public static boolean isOneOf(int v, int a, int b) { return v == a || v == b; }
    public static boolean equalsAny3(int v, int a, int b, int c) { return v == a || v == b || v == c; }
    public static boolean equalsAnyOfThree(int v, int a, int b, int c) { return v == a || v == b || v == c; }
    public static boolean isOneOf(int v, int a, int b, int c) { return v == a || v == b || v == c; }
    public static boolean equalsAny4(int v, int a, int b, int c, int d) { return equalsAny3(v, a, b, c) || v == d; }
    public static boolean equalsAnyOf(int v, int a, int b, int c, int d) { return equalsAny3(v, a, b, c) || v == d; }
    public static boolean equalsAny5(int v, int a, int b, int c, int d, int e) { return equalsAny4(v, a, b, c, d) || v == e; }
    public static boolean equalsAnyOf(int v, int a, int b, int c, int d, int e) { return equalsAny4(v, a, b, c, d) || v == e; }
    public static boolean isAnyOf(int v, int a, int b, int c, int d) { return equalsAny4(v, a, b, c, d); }
    public static boolean equalsAny6(int v, int a, int b, int c, int d, int e, int f) { return equalsAny5(v, a, b, c, d, e) || v == f; }
    public static boolean equalsAnyOfSix(int v, int a, int b, int c, int d, int e, int f) { return equalsAny6(v, a, b, c, d, e, f); }
    public static boolean equalsAnyOfSeven(int v, int a, int b, int c, int d, int e, int f, int g) { return equalsAny6(v, a, b, c, d, e, f) || v == g; }

    /** color, or fallback when color is 0 (no colour set); DungeonHeroPanel's level label uses it. */
    public static int resolveColor(int color, int fallback) {
        // Because 0 means unset, a colour of exactly 0 can only come back when fallback is also 0.
        return color != 0 ? color : fallback;
    }
}
