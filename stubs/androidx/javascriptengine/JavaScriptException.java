package androidx.javascriptengine;

// Stand-in for library internals (androidx.javascriptengine) that the mixed classes reach; members as their callers use them.
public class JavaScriptException extends Exception {
    public JavaScriptException() {
    }

    public JavaScriptException(String p0) {
    }
}
