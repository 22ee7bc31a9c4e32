/*
 * Gathers unrelated static helpers behind a small abstract base whose subclasses supply parsing,
 * encoding, a long value and a delegate. The helpers cover script value rules (strict equality,
 * integer conversion, conversion to Java lists and maps, an instruction counter), argument and
 * thread checks that report through Check, ErrorLog and Logger3, JSON reading, whole-stream
 * reading, a binary search over a segment directory, saved-state recreation wiring and a traced
 * builder for native ad signals. Checked throwables escape unchecked through sneakyThrow. The
 * static fields are shared by the whole process, and the session repository is looked up lazily on
 * first flush.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;
import androidx.lifecycle.LegacySavedStateHandleController$tryToAddRecreator$1;
import androidx.lifecycle.SavedStateHandleController;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.TimeoutCancellationException;

public abstract class ScriptHelpers {
    /**
     * Only toString reads kind: kind 7 prints the delegate, and others use Object's form.
     */
    public final int kind;

    public ScriptHelpers(int kind) {
        this.kind = kind;
    }

    public static SharedSessionStore sharedSessionRepository;

    public static final SizedCache sizedCache = new SizedCache(26);

    /**
     * On first use the repository is fetched from the registry's SessionsComponent and cached in
     * the static field. It is flushed only while active, and any Exception, from lookup or flush,
     * is swallowed.
     */
    public static final void flushSharedSession() {
        try {
            SharedSessionStore repository = sharedSessionRepository;
            if (repository == null) {
                AppRegistry registry = AppRegistry.getInstance();
                registry.checkNotDeleted();
                repository = (SharedSessionStore) ((SessionsComponentImpl) (SessionsComponent) registry.components
                        .get(SessionsComponent.class)).sharedSessionRepositoryProvider.get();
                repository.getClass();
                sharedSessionRepository = repository;
            }
            if (repository == null) {
                KotlinChecks.throwUninitialized("sharedSessionRepository");
                throw null;
            }
            if (repository.active) {
                if (repository == null) {
                    KotlinChecks.throwUninitialized("sharedSessionRepository");
                    throw null;
                }
                repository.flush();
                return;
            }
        } catch (Exception e) {
            // Failures are ignored.
        }
    }

    public abstract long getLongValue();

    @Override
    public String toString() {
        switch (this.kind) {
            case 7:
                return delegate().toString();
            default:
                return super.toString();
        }
    }

    public abstract String parseBytes(byte[] bytes, int offset, int length) throws InvalidProtocolBufferException;

    public abstract int encodeInto(String text, byte[] bytes, int offset, int length);

    /**
     * Looks number up in k2.c; an unknown number raises a checked Exception that sneakyThrow
     * passes on unchecked.
     */
    public static ads_mobile_sdk.k2 forNumber(int number) {
        try {
            ads_mobile_sdk.k2 value = (ads_mobile_sdk.k2) ads_mobile_sdk.k2.c.get(number);
            if (value == null) {
                throw new Exception("Invalid for value enum " + ScriptHelpers.class.getName() + ": " + number);
            }
            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * peek runs first so that end of input before any token, an empty document, gives
     * JsonNullTree, while end of input after it means a truncated value and a JsonSyntaxException.
     */
    public static JsonTree readJsonValue(JsonStreamReader reader) {
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return (JsonTree) JsonAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // An empty document reads as the null value.
            if (isEmpty) {
                return JsonNullTree.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /**
     * Builds a v52 signal from five asset lookups on the frame inside a trace. When cy3.b().a is
     * null the trace comes from xa3.a with the given factory and context, otherwise from cy3.a.
     * Both branches then map failures the same way and close the trace on every path.
     */
    public static ads_mobile_sdk.v52 buildNativeAd(ads_mobile_sdk.xa3 traceFactory, ads_mobile_sdk.fy3 traceContext,
            ads_mobile_sdk.z52 assetSource, FrameLayout frameLayout, Map map, ImageView.ScaleType scaleType) {
        try {
            // getClass calls serve as null checks, failing with NullPointerException before any
            // trace is opened.
            traceFactory.getClass();
            traceContext.getClass();
            assetSource.getClass();
            scaleType.getClass();
            ads_mobile_sdk.s21 traceName = ads_mobile_sdk.s21.CUI_NAME_NATIVE_AD_SIGNAL;
            NoAttributes attributes = NoAttributes.INSTANCE;
            if (ads_mobile_sdk.cy3.b().a == null) {
                ads_mobile_sdk.mx3 trace = ads_mobile_sdk.xa3.a(traceFactory, traceName, attributes, traceContext);
                ads_mobile_sdk.v52 signal;
                try {
                    signal = new ads_mobile_sdk.v52(assetSource.a(frameLayout, scaleType, map), assetSource.c(frameLayout),
                            assetSource.b(frameLayout), assetSource.a(frameLayout), assetSource.a());
                } catch (Throwable e) {
                    try {
                        // Every failure is first recorded with trace.b; only non-cancellation
                        // failures also go to trace.a.
                        trace.b(e);
                        if (e instanceof PropagatedException) {
                            throw e;
                        }
                        if (!(e instanceof TimeoutCancellationException) && !(e instanceof CancellationException)) {
                            trace.a(e);
                        }
                        // Tested before CancellationException because TimeoutCancellationException
                        // extends it; the reverse order would wrap timeouts in w01.
                        if (e instanceof TimeoutCancellationException) {
                            throw new ads_mobile_sdk.j31((TimeoutCancellationException) e);
                        }
                        if (e instanceof CancellationException) {
                            throw new ads_mobile_sdk.w01((CancellationException) e);
                        }
                        if (e instanceof ads_mobile_sdk.w11) {
                            throw e;
                        }
                        throw new ads_mobile_sdk.b11(e);
                    } catch (Throwable failure) {
                        try {
                            // The mapped failure is rethrown while closeFinally closes the trace
                            // with it.
                            throw failure;
                        } finally {
                            CloseableUtils.closeFinally(trace, failure);
                        }
                    }
                }
                trace.close();
                return signal;
            }
            // Same construction and failure mapping, with the trace taken from cy3.a.
            ads_mobile_sdk.mx3 trace = ads_mobile_sdk.cy3.a(traceName, attributes, true);
            ads_mobile_sdk.v52 signal;
            try {
                signal = new ads_mobile_sdk.v52(assetSource.a(frameLayout, scaleType, map), assetSource.c(frameLayout),
                        assetSource.b(frameLayout), assetSource.a(frameLayout), assetSource.a());
            } catch (Throwable e) {
                try {
                    trace.b(e);
                    if (e instanceof PropagatedException) {
                        throw e;
                    }
                    if (!(e instanceof TimeoutCancellationException) && !(e instanceof CancellationException)) {
                        trace.a(e);
                    }
                    if (e instanceof TimeoutCancellationException) {
                        throw new ads_mobile_sdk.j31((TimeoutCancellationException) e);
                    }
                    if (e instanceof CancellationException) {
                        throw new ads_mobile_sdk.w01((CancellationException) e);
                    }
                    if (e instanceof ads_mobile_sdk.w11) {
                        throw e;
                    }
                    throw new ads_mobile_sdk.b11(e);
                } catch (Throwable failure) {
                    try {
                        throw failure;
                    } finally {
                        CloseableUtils.closeFinally(trace, failure);
                    }
                }
            }
            trace.close();
            return signal;
        } catch (Throwable thrown) {
            // Checked throwables leave unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public abstract Object delegate();

    /**
     * True for non-negative whole numbers: 3.0 passes, while 2.5, -1 and NaN do not.
     */
    public static boolean isArrayIndex(ScriptValue value) {
        if (value == null) {
            return false;
        }
        Double number = value.numberValue();
        if (number.isNaN() || number.doubleValue() < 0.0d) {
            return false;
        }
        return number.equals(Double.valueOf(Math.floor(number.doubleValue())));
    }

    public static CommandType commandForId(String name) {
        if (name != null && !name.isEmpty()) {
            // parseInt throws NumberFormatException for a non-numeric name; an empty, null or
            // unknown id goes to Check.invalidArgument.
            CommandType command = (CommandType) CommandType.BY_ID.get(Integer.parseInt(name));
            if (command != null) {
                return command;
            }
        }
        Check.invalidArgument(StringUtil.concat("Unsupported commandId ", name));
        return null;
    }

    /**
     * Values of different classes are never equal. Undefined and null equal their own kind,
     * numbers compare by value except that NaN equals nothing, JsCallNode compares by string,
     * booleans by value, and anything else only by identity.
     */
    public static boolean strictEquals(ScriptValue first, ScriptValue second) {
        if (!first.getClass().equals(second.getClass())) {
            return false;
        }
        if ((first instanceof UndefinedValue) || (first instanceof NullValue)) {
            return true;
        }
        if (first instanceof NumberValue) {
            if (Double.isNaN(first.numberValue().doubleValue()) || Double.isNaN(second.numberValue().doubleValue())) {
                return false;
            }
            return first.numberValue().equals(second.numberValue());
        }
        if (first instanceof JsCallNode) {
            return first.stringValue().equals(second.stringValue());
        }
        if (first instanceof BooleanValue) {
            return first.booleanValue().equals(second.booleanValue());
        }
        return first == second;
    }

    /**
     * ABSENT maps to null and EMPTY to the empty string. Objects and arrays convert recursively,
     * and any other value becomes its number, or its string when the number is NaN.
     */
    public static Object convertToJava(ScriptValue value) {
        if (ScriptValue.ABSENT.equals(value)) {
            return null;
        }
        if (ScriptValue.EMPTY.equals(value)) {
            return "";
        }
        if (value instanceof ObjectValue) {
            return toJavaMap((ObjectValue) value);
        }
        if (value instanceof ArrayValue) {
            ArrayList list = new ArrayList();
            ArrayValue array = (ArrayValue) value;
            int index = 0;
            while (true) {
                if (index >= array.length()) {
                    break;
                }
                if (index >= array.length()) {
                    String message = TextBuilders.appendWithPrefix(index, "Out of bounds index: ",
                            new StringBuilder(21 + String.valueOf(index).length()));
                    throw new NoSuchElementException(message);
                }
                Object element = convertToJava(array.get(index));
                // Null results are dropped, so later elements shift down: an array holding ABSENT
                // between two numbers yields a two-element list.
                if (element != null) {
                    list.add(element);
                }
                index++;
            }
            return list;
        }
        return value.numberValue().isNaN() ? value.stringValue() : value.numberValue();
    }

    /**
     * Truncates toward zero, takes the remainder modulo 2^32 and lets the int cast keep the low 32
     * bits: 4294967301.7 gives 5, 3e9 gives -1294967296 and -1.5 gives -1. NaN, infinities and
     * zero give 0.
     */
    public static int toInt32(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d) || d == 0.0d) {
            return 0;
        }
        return (int) (long) (((d > 0.0d ? 1 : -1) * Math.floor(Math.abs(d))) % 4.294967296E9d);
    }

    /**
     * NaN gives 0, infinities and zeros come back unchanged, keeping the sign of -0.0, and other
     * values truncate toward zero, so -2.7 gives -2.0.
     */
    public static double toInteger(double d) {
        return Double.isNaN(d) ? 0.0d : (Double.isInfinite(d) || d == 0.0d || d == 0.0d) ? d : (d > 0.0d ? 1 : -1) * Math.floor(Math.abs(d));
    }

    public static HashMap toJavaMap(ObjectValue object) {
        HashMap map = new HashMap();
        // Iterates over a copy of the keys and drops entries whose value converts to null.
        for (Object key : new ArrayList(object.properties.keySet())) {
            Object converted = convertToJava(object.get((String) key));
            if (converted != null) {
                map.put((String) key, converted);
            }
        }
        return map;
    }

    public static final byte[] readFully(FileInputStream inputStream) throws IOException {
        // Starts with room for at least 8192 bytes or what the stream reports as available, reads
        // until end of stream, and leaves the stream open.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        byte[] buffer = new byte[8192];
        int read = inputStream.read(buffer);
        while (read >= 0) {
            outputStream.write(buffer, 0, read);
            read = inputStream.read(buffer);
        }
        byte[] byteArray = outputStream.toByteArray();
        byteArray.getClass();
        return byteArray;
    }

    public static final Pool pool = new Pool(3);

    /**
     * Binary search for position + 1 in the first segments.length entries of directory, which must
     * be ascending. An exact match returns its index; otherwise it returns the insertion point,
     * the index of the first larger entry. With directory {3, 7, 10}, position 6 gives 1, position
     * 4 gives 1 and position 10 gives 3.
     */
    public static final int binarySearchIndex(SegmentedBytes bytes, int position) {
        int[] directory = bytes.directory;
        int target = position + 1;
        int high = bytes.segments.length - 1;
        int low = 0;
        while (true) {
            if (low > high) {
                break;
            }
            // The unsigned shift keeps the midpoint right even if the sum overflows.
            int mid = (low + high) >>> 1;
            int value = directory[mid];
            if (value < target) {
                low = mid + 1;
            } else {
                if (value <= target) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        // No exact match: the insertion point
        return low;
    }

    public static final ShortPool shortPool = new ShortPool(4);

    public static Writer newWriter(StringBuilder builder) {
        return new BuilderWriter(builder);
    }

    /**
     * Throws when the list size differs, e.g. checkExactArgs("add", 2, list of 3) reports "add
     * operation requires 2 parameters found 3".
     */
    public static void checkExactArgs(String operation, int count, List list) {
        if (list.size() != count) {
            throw new IllegalArgumentException(operation + " operation requires " + count + " parameters found " + list.size());
        }
    }

    /**
     * Lower bound only; a longer list passes.
     */
    public static void checkMinArgs(String operation, int count, List list) {
        if (list.size() < count) {
            throw new IllegalArgumentException(operation + " operation requires at least " + count + " parameters found " + list.size());
        }
    }

    /**
     * Upper bound only; an empty list passes.
     */
    public static void checkMaxArgs(String operation, int count, ArrayList list) {
        if (list.size() > count) {
            throw new IllegalArgumentException(operation + " operation requires at most " + count + " parameters found " + list.size());
        }
    }

    /**
     * Counts one more instruction in the scope variable runtime.counter, passed through toInt32.
     * Up to 1,000,000 the new count is stored; past it the count is left unchanged and
     * Check.illegalState reports the limit.
     */
    public static void incrementCounter(ScriptScope scope) {
        int count = toInt32(scope.getVariable("runtime.counter").numberValue().doubleValue() + 1.0d);
        if (count <= 1000000) {
            scope.setVariable("runtime.counter", new NumberValue(Double.valueOf(count)));
            return;
        }
        Check.illegalState("Instructions allowed exceeded");
    }

    /**
     * Reports through Check.invalidArgument when condition is false.
     */
    public static void checkState(String message, boolean condition) {
        if (condition) {
            return;
        }
        Check.invalidArgument(message);
    }

    /**
     * Failure goes to ErrorLog.fail, with no message.
     */
    public static void checkCondition(boolean condition) {
        if (condition) {
            return;
        }
        ErrorLog.fail();
    }

    public static void checkLooper(Handler handler) {
        String currentName;
        Looper current = Looper.myLooper();
        // Loopers are compared by identity; the message names the handler's thread and the current
        // one, or "null current looper" when the thread has none.
        if (current != handler.getLooper()) {
            if (current != null) {
                currentName = current.getThread().getName();
            } else {
                currentName = "null current looper";
            }
            String name = handler.getLooper().getThread().getName();
            // The capacity is only a sizing hint for the message.
            StringBuilder sb = new StringBuilder(String.valueOf(name).length() + 35 + 1 + currentName.length());
            StringUtil.appendAll(sb, "Must be called on ", name, " thread, but got ", currentName);
            sb.append(".");
            throw new IllegalStateException(sb.toString());
        }
    }

    public static void checkNotEmpty(String text) {
        if (TextUtils.isEmpty(text)) {
            Check.invalidArgument("Given String is empty or null");
        }
    }

    public static void checkNotEmptyWithMessage(String text, String message) {
        if (TextUtils.isEmpty(text)) {
            Check.invalidArgument(message);
        }
    }

    public static void checkNotMainThread(String message) {
        // Fails only when called on the main looper's thread; any other thread, with or without a
        // looper, passes.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        Check.illegalState(message);
    }

    public static void checkNotNull(Object obj) {
        // Reports a null with the fixed message "null reference".
        if (obj == null) {
            Logger3.nullReference("null reference");
        }
    }

    public static void checkNotNullWithMessage(Object obj, String message) {
        if (obj == null) {
            Logger3.nullReference(message);
        }
    }

    /**
     * Failure goes to Check.illegalState.
     */
    public static void checkArgument(String message, boolean condition) {
        if (condition) {
            return;
        }
        Check.illegalState(message);
    }

    public static boolean isEmulator() {
        // From API 31 the fingerprint or hardware name decides; earlier, only a device name
        // starting with generic counts.
        if (Build.VERSION.SDK_INT >= 31) {
            String fingerprint = Build.FINGERPRINT;
            return fingerprint.contains("generic") || fingerprint.contains("emulator") || Build.HARDWARE.contains("ranchu");
        }
        return Build.DEVICE.startsWith("generic");
    }

    /**
     * Wires a ViewModel's saved-state controller, stored under the savedstate tag, to registry and
     * lifecycle. Nothing happens without a controller or when its c flag is set. After b is called
     * with lifecycle and registry, recreation is scheduled at once if the lifecycle is INITIALIZED
     * or at least STARTED; otherwise the work is handed to an observer registered on the
     * lifecycle.
     */
    public static final void attachRecreator(TaggedViewModel viewModel, StateRegistry registry, LifecycleHandle lifecycle) {
        registry.getClass();
        lifecycle.getClass();
        Object tag;
        // The tags map is read under its own lock.
        synchronized (viewModel.tags) {
            tag = viewModel.tags.get("androidx.lifecycle.savedstate.vm.tag");
        }
        SavedStateHandleController savedStateHandleController = (SavedStateHandleController) tag;
        if (savedStateHandleController == null || savedStateHandleController.c) {
            return;
        }
        savedStateHandleController.b(lifecycle, registry);
        LifecycleState state = (LifecycleState) ((androidx.lifecycle.a) lifecycle).b;
        if (state == LifecycleState.INITIALIZED || state.compareTo(LifecycleState.STARTED) >= 0) {
            registry.scheduleRecreation();
        } else {
            lifecycle.addObserver(new LegacySavedStateHandleController$tryToAddRecreator$1(lifecycle, registry));
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased, so checked
        // throwables pass unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), though nothing is ever returned.
        throw (T) thrown;
    }
}
