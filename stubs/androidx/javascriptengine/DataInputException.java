package androidx.javascriptengine;

// Stand-in for library internals (androidx.javascriptengine) that the mixed classes reach; members as their callers use them.
public class DataInputException extends JavaScriptException {
    public DataInputException() {
    }

    public DataInputException(String p0) {
    }
}
