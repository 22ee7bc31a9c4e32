/*
 * Pairs an executor with a looper. MAIN is built once at class load with a new FieldNames and the
 * main thread's looper.
 */
package unnamed;

import android.os.Looper;

public final class MainDispatcher {
    public static final MainDispatcher MAIN;
    public final FieldNames executor;
    public final Looper looper;

    static {
        FieldNames fieldNames = new FieldNames();
        Looper looper = Looper.getMainLooper();
        MAIN = new MainDispatcher(fieldNames, looper);
    }

    public MainDispatcher(FieldNames fieldNames, Looper looper) {
        this.executor = fieldNames;
        this.looper = looper;
    }
}
