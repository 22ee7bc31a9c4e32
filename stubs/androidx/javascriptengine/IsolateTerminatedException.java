package androidx.javascriptengine;

// Stand-in for library internals (androidx.javascriptengine) that the mixed classes reach; members as their callers use them.
public class IsolateTerminatedException extends JavaScriptException {
    public IsolateTerminatedException() {
    }

    public IsolateTerminatedException(String p0) {
    }
}
