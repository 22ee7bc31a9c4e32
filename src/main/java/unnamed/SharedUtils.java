/*
 * Groups static helpers that share no state beyond a few lazily cached Booleans. They cover config
 * lookups keyed by a signal source's number with a primary map, a fallback and a default;
 * conversion of an HTTP request to JSON and of an ad-SDK response to a WebResourceResponse; Task
 * creation, waiting and combining; block doubling; protocol-name parsing; device feature checks;
 * hash mixing; and a compare-and-swap loop. The await methods, whenAll and getResultOrThrow form
 * one path: listeners are attached on the direct executor, completion is flushed, and the outcome
 * is read back through getResultOrThrow.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import sun.misc.Unsafe;

public abstract class SharedUtils {
    public static Boolean firstCachedFlag;
    public static ValueTriple currentTriple;
    /**
     * null means the feature has not been queried yet; isChinaGoogleDevice fills this field and
     * hasChinaFeature once and then reuses them.
     */
    public static Boolean isWatch;
    public static Boolean hasChinaFeature;
    public static Boolean secondCachedFlag;
    public static Boolean thirdCachedFlag;
    public static final ValueTriple EMPTY_TRIPLE = new ValueTriple(null, null, null);
    public static final IntBox INT_BOX = new IntBox(13);
    public static final PlayGamesHelper PLAY_GAMES_HELPER = new PlayGamesHelper();

    /**
     * The key is the source's number as text, for example "7". A missing key or a value that is
     * not a number throws inside the try and moves the lookup to fallback, and a second failure
     * returns defaultValue unchanged.
     */
    public static long readTimeoutMs(JsonObj primary, JsonObj fallback, ads_mobile_sdk.z21 source, long defaultValue) {
        DurationUnitKind unit = DurationUnitKind.MILLISECONDS;
        try {
            int unitMarker = Durations.initMarker;
            JsonValue value = primary.get(String.valueOf(source.getNumber()));
            return DurationMath.toDuration(value.getAsLong(), unit);
        } catch (Exception e) {
            try {
                int unitMarker = Durations.initMarker;
                JsonValue value = fallback.get(String.valueOf(source.getNumber()));
                return DurationMath.toDuration(value.getAsLong(), unit);
            } catch (Exception e1) {
                return defaultValue;
            }
        }
    }

    public static long getSignalSourceTimeoutMs(ads_mobile_sdk.ey0 config, ads_mobile_sdk.z21 source) {
        Objects.requireNonNull(source);
        // The same default object serves as the config default and as the fallback map, and
        // MEDIUM.a is the last resort.
        JsonObj defaults = (JsonObj) ads_mobile_sdk.ey0.D;
        Objects.requireNonNull(defaults);
        return readTimeoutMs((JsonObj) config.a("gads:signal_source_timeouts_ms", defaults, ads_mobile_sdk.as.a$2), defaults, source,
                ads_mobile_sdk.fp3.MEDIUM.a);
    }

    /**
     * Produces a firstline object with uri and verb, a headers array of name and value objects,
     * and a Base64 body. The headers array is left out when there are no headers, and body is left
     * out when it is null.
     */
    public static final JsonObj toJson(HttpRequestData request) {
        JsonObj json = new JsonObj();
        JsonObj firstLine = new JsonObj();
        firstLine.addProperty("uri", request.url.value);
        firstLine.addProperty("verb", request.method);
        json.add("firstline", firstLine);
        HeaderList headers = request.headers;
        if (headers.size() > 0) {
            JsonArr headerArray = new JsonArr();
            IndexedIterator iterator = (IndexedIterator) headers.iterator();
            while (iterator.hasNext()) {
                KeyValuePair header = (KeyValuePair) iterator.next();
                JsonObj headerJson = new JsonObj();
                headerJson.addProperty("name", (String) header.first);
                headerJson.addProperty("value", (String) header.second);
                headerArray.add(headerJson);
            }
            json.add("headers", headerArray);
        }
        RequestBody body = request.body;
        if (body != null) {
            // Base64 flag 0 is DEFAULT, which wraps long output into lines and ends with a
            // newline.
            byte[] bytes = body.toString().getBytes(CharsetHolder.DEFAULT_CHARSET);
            json.addProperty("body", Base64.encodeToString(bytes, 0));
        }
        return json;
    }

    public static final WebResourceResponse toWebResourceResponse(ads_mobile_sdk.ia1 response) {
        String reason = response.b;
        Map headers = response.c;
        // Scans for the first header whose name equalsText matches against Content-Type with its
        // flag set to true; no match leaves contentType null.
        Iterator iterator = headers.entrySet().iterator();
        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!TextCompare.equalsText((String) ((Map.Entry) found).getKey(), "Content-Type", true));
        Map.Entry entry = (Map.Entry) found;
        String contentType;
        if (entry != null) {
            contentType = (String) entry.getValue();
        } else {
            contentType = null;
        }
        // Worked case: "text/plain; charset=utf-8" splits on ';' into "text/plain" and "
        // charset=utf-8". The first part holds '/', so it becomes the mime type, and the charset
        // parameter yields "UTF-8" after trimming and upper-casing. Without a usable header, the
        // values stay at text/html and UTF-8.
        String mimeType = "text/html";
        String encoding;
        if (contentType != null) {
            List parts = TextOps.split(contentType, new String[]{";"}, 6);
            String first = (String) ListOps.firstOrNull(parts);
            String trimmed;
            if (first != null) {
                trimmed = TextOps.trim(first).toString();
            } else {
                trimmed = null;
            }
            int skipped = 0;
            // A first part without '/', such as "html", is ignored and text/html is kept.
            if (trimmed != null && TextOps.contains(trimmed, "/", false)) {
                mimeType = trimmed;
            }
            // Parameters that follow the media type
            Iterable params;
            // params is parts without its first element: one part gives an empty list, two parts
            // give a one-element list of the last, and more are copied from index 1 on.
            dropFirst: {
                ArrayList rest;
                if (parts instanceof Collection) {
                    int restSize = ((Collection) parts).size() - 1;
                    if (restSize <= 0) {
                        params = EmptyListHolder.INSTANCE;
                        break dropFirst;
                    }
                    if (restSize == 1) {
                        Object last;
                        if (parts instanceof List) {
                            last = ListOps.last((List) parts);
                        } else {
                            Iterator partIterator = parts.iterator();
                            if (!partIterator.hasNext()) {
                                throw new NoSuchElementException("Collection is empty.");
                            }
                            last = partIterator.next();
                            while (partIterator.hasNext()) {
                                last = partIterator.next();
                            }
                        }
                        params = ListFactory.listOf(last);
                        break dropFirst;
                    }
                    rest = new ArrayList<>(restSize);
                    if (parts instanceof List) {
                        if (parts instanceof RandomAccess) {
                            List partList = (List) parts;
                            int size = partList.size();
                            for (int index = 1; index < size; index++) {
                                rest.add(partList.get(index));
                            }
                        } else {
                            Iterator partIterator = ((List) parts).listIterator(1);
                            while (partIterator.hasNext()) {
                                rest.add(partIterator.next());
                            }
                        }
                        params = rest;
                        break dropFirst;
                    }
                } else {
                    rest = new ArrayList<>();
                }
                // Handles iterables that are not collections: skipped lets the first element go by
                // and collects the rest.
                for (Object part : parts) {
                    if (skipped >= 1) {
                        rest.add(part);
                        continue;
                    }
                    skipped++;
                }
                params = ListFactory.toReadOnly(rest);
            }
            Iterator paramIterator = params.iterator();
            Object candidate;
            do {
                if (!paramIterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = paramIterator.next();
            } while (!TextCompare.startsWithText(TextOps.trim((String) candidate).toString(), "charset=", true));
            String charsetParam = (String) candidate;
            if (charsetParam != null) {
                // substringAfter falls back to the whole parameter when there is no '='; a value
                // that is empty after trimming becomes UTF-8.
                String value = TextOps.trim(TextOps.substringAfter(charsetParam, "=", charsetParam)).toString();
                if (value != null) {
                    encoding = value.toUpperCase(Locale.ROOT);
                    if (encoding.length() == 0) {
                        encoding = "UTF-8";
                    }
                } else {
                    encoding = "UTF-8";
                }
            } else {
                encoding = "UTF-8";
            }
        } else {
            encoding = "UTF-8";
        }
        // A null or blank reason becomes OK, since WebResourceResponse does not accept an empty
        // reason phrase.
        String reasonPhrase = reason == null || TextOps.isBlank(reason) ? "OK" : reason;
        ads_mobile_sdk.g83 body;
        return new WebResourceResponse(mimeType, encoding, response.a, reasonPhrase, headers,
                (body = response.d) != null ? new ByteArrayInputStream(body.a) : null);
    }

    /**
     * Same two-stage lookup as readTimeoutMs, but for a boolean.
     */
    public static boolean readFlag(JsonObj primary, JsonObj fallback, ads_mobile_sdk.z21 source, boolean defaultValue) {
        try {
            JsonValue value = primary.get(String.valueOf(source.getNumber()));
            return value.getAsBoolean();
        } catch (Exception e) {
            try {
                JsonValue value = fallback.get(String.valueOf(source.getNumber()));
                return value.getAsBoolean();
            } catch (Exception e1) {
                return defaultValue;
            }
        }
    }

    public static Object await(TaskImpl task) throws InterruptedException, ExecutionException {
        // Blocking is refused on the main thread and on a looper thread named GoogleApiHandler;
        // the second case is reported through Errors.illegalState.
        ScriptHelpers.checkNotMainThread("Must not be called on the main application thread");
        Looper looper = Looper.myLooper();
        if (looper != null && Objects.equals(looper.getThread().getName(), "GoogleApiHandler")) {
            Errors.illegalState("Must not be called on GoogleApiHandler thread.");
            return null;
        }
        // A task that has already finished is read back at once, with no listeners attached.
        if (task.isComplete()) {
            return getResultOrThrow(task);
        }
        AwaitListener listener = new AwaitListener(0);
        DirectExecutor executor = TaskExecutorHolder.DIRECT;
        // One listener is attached for success, failure and cancellation, all on the direct
        // executor. The cancellation entry goes straight into listenerQueue, so flushIfComplete is
        // called afterwards to run the queue if the task is already done.
        task.addOnSuccessListener(executor, listener);
        task.addOnFailureListener(executor, listener);
        CancelListenerEntry entry = new CancelListenerEntry((Executor) executor, (TaskCancelListener) listener);
        task.listenerQueue.add(entry);
        task.flushIfComplete();
        ((CountDownLatch) listener.latch).await();
        return getResultOrThrow(task);
    }

    public static Object await(TaskImpl task, long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        ScriptHelpers.checkNotMainThread("Must not be called on the main application thread");
        Looper looper = Looper.myLooper();
        if (looper != null && Objects.equals(looper.getThread().getName(), "GoogleApiHandler")) {
            Errors.illegalState("Must not be called on GoogleApiHandler thread.");
            return null;
        }
        ScriptHelpers.checkNotNullWithMessage(task, "Task must not be null");
        TimeUnit unit = TimeUnit.MILLISECONDS;
        ScriptHelpers.checkNotNullWithMessage(unit, "TimeUnit must not be null");
        if (task.isComplete()) {
            return getResultOrThrow(task);
        }
        AwaitListener listener = new AwaitListener(0);
        DirectExecutor executor = TaskExecutorHolder.DIRECT;
        task.addOnSuccessListener(executor, listener);
        task.addOnFailureListener(executor, listener);
        CancelListenerEntry entry = new CancelListenerEntry((Executor) executor, (TaskCancelListener) listener);
        task.listenerQueue.add(entry);
        task.flushIfComplete();
        // If the latch is not released within timeoutMs, TimeoutException is thrown; this method
        // does not cancel the task.
        if (!((CountDownLatch) listener.latch).await(timeoutMs, unit)) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        return getResultOrThrow(task);
    }

    /**
     * Returns the task before the callable runs; TaskRunnable carries the callable and the task to
     * the executor.
     */
    public static TaskImpl call(Callable callable, Executor executor) {
        ScriptHelpers.checkNotNullWithMessage(executor, "Executor must not be null");
        TaskImpl task = new TaskImpl();
        executor.execute(new TaskRunnable(task, 20, callable));
        return task;
    }

    // Doubles a 16-byte block in GF(2^128) (shift left by one, reduce with 0x87).
    public static byte[] doubleBlock(byte[] block) {
        // Worked case: a block of zeros except block[0] = 0x80 shifts to all zeros, and because
        // the top bit left block[0], the last byte becomes 0x87.
        if (block.length == 16) {
            byte[] result = new byte[16];
            for (int index = 0; index < 16; index++) {
                // The byte is sign-extended before the shift, so & 0xfe keeps only this byte's
                // shifted bits and leaves the low bit clear.
                byte shifted = result[index] = (byte) (block[index] << 1 & 0xfe);
                if (index < 15) {
                    // The low bit takes the top bit of the next byte, carrying it across the byte
                    // boundary.
                    result[index] = (byte) ((byte) (block[index + 1] >> 7 & 1) | shifted);
                }
            }
            byte lastByte = result[15];
            // block[0] >> 7 is -1 when its top bit is set and 0 otherwise, so the mask gives
            // either 0x87 or 0.
            result[15] = (byte) ((byte) (block[0] >> 7 & 0x87) ^ lastByte);
            return result;
        }
        // Any length other than 16 is rejected.
        Errors.illegalArgument("value must be a block.");
        return null;
    }

    /**
     * Both factories return tasks that are already complete, so await returns from them at once.
     */
    public static TaskImpl forException(Exception exception) {
        TaskImpl task = new TaskImpl();
        task.setException(exception);
        return task;
    }

    public static TaskImpl forResult(Object result) {
        TaskImpl task = new TaskImpl();
        task.setResult(result);
        return task;
    }

    /**
     * Matching is exact and case-sensitive, so "HTTP/1.1" falls through to the report.
     */
    public static HttpProtocol protocolFromString(String protocol) {
        if (protocol.equals("http/1.0")) {
            return HttpProtocol.HTTP_1_0;
        }
        if (protocol.equals("http/1.1")) {
            return HttpProtocol.HTTP_1_1;
        }
        if (protocol.equals("h2_prior_knowledge")) {
            return HttpProtocol.H2_PRIOR_KNOWLEDGE;
        }
        if (protocol.equals("h2")) {
            return HttpProtocol.HTTP_2;
        }
        if (protocol.equals("spdy/3.1")) {
            return HttpProtocol.SPDY_3;
        }
        if (protocol.equals("quic")) {
            return HttpProtocol.QUIC;
        }
        // Unknown names go to ErrorReport.report with an Unexpected protocol prefix, and null is
        // returned if that call returns.
        ErrorReport.report(StringConcat.withPrefix(protocol, "Unexpected protocol: "));
        return null;
    }

    public static boolean isChinaGoogleDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (isWatch == null) {
            isWatch = packageManager.hasSystemFeature("android.hardware.type.watch");
        }
        Boolean hasFeature = SharedUtils.hasChinaFeature;
        if (hasFeature == null) {
            hasFeature = context.getPackageManager().hasSystemFeature("cn.google");
            SharedUtils.hasChinaFeature = hasFeature;
        }
        // True only when the cn.google feature is present and either isAtLeastO is false or the
        // SDK level is 30 or higher.
        return hasFeature && (!VersionChecks.isAtLeastO() || Build.VERSION.SDK_INT >= 30);
    }

    // Murmur3-style mixing of a hash code.
    public static int smear(int hashCode) {
        // Multiplying in long and casting back keeps the low 32 bits, the same as int overflow,
        // both before the 15-bit rotation and after it.
        return (int) (Integer.rotateLeft((int) (hashCode * -862048943L), 15) * 461845907L);
    }

    public static int smearedHash(Object value) {
        // A null value hashes as 0 before mixing.
        return smear(value == null ? 0 : value.hashCode());
    }

    public static TaskImpl whenAll(List tasks) {
        // A null or empty list gives a task that has already succeeded with a null result.
        if (tasks != null && !tasks.isEmpty()) {
            Iterator iterator = tasks.iterator();
            while (iterator.hasNext()) {
                // Every element is checked before any listener is attached, so a null entry
                // returns null with nothing registered.
                if ((TaskImpl) iterator.next() == null) {
                    NullErrors.report("null tasks are not accepted");
                    return null;
                }
            }
            TaskImpl result = new TaskImpl();
            // One listener, sized to the task count, is shared by all tasks and holds result;
            // nothing else in this method completes it.
            CountingListener listener = new CountingListener(tasks.size(), result);
            for (TaskImpl task : (List<TaskImpl>) tasks) {
                DirectExecutor executor = TaskExecutorHolder.DIRECT;
                task.addOnSuccessListener(executor, listener);
                task.addOnFailureListener(executor, listener);
                CancelListenerEntry entry = new CancelListenerEntry((Executor) executor, (TaskCancelListener) listener);
                task.listenerQueue.add(entry);
                task.flushIfComplete();
            }
            return result;
        }
        return forResult(null);
    }

    public static Object getResultOrThrow(TaskImpl task) throws ExecutionException {
        // Success is checked first, then cancellation; any other finished state rethrows the
        // stored exception wrapped in ExecutionException.
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.canceled) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }

    public static boolean equal(Object first, Object second) {
        // The same reference, including two nulls, counts as equal; otherwise a null first value
        // is never equal.
        if (first != second) {
            return first != null && first.equals(second);
        }
        return true;
    }

    public static boolean casObject(Unsafe unsafe, AtomicHolder holder, long offset, Object expected, Object update) {
        do {
            // Retries the swap while the field still holds expected, and returns false once a
            // different value has been stored.
            if (unsafe.compareAndSwapObject(holder, offset, expected, update)) {
                return true;
            }
        } while (unsafe.getObject(holder, offset) == expected || unsafe.getObject(holder, offset) == expected);
        return false;
    }

    public abstract boolean matches(char c);
}
