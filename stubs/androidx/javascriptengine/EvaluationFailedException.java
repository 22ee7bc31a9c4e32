package androidx.javascriptengine;

// Stand-in for library internals (androidx.javascriptengine) that the mixed classes reach; members as their callers use them.
public class EvaluationFailedException extends JavaScriptException {
    public EvaluationFailedException() {
    }

    public EvaluationFailedException(String p0) {
    }
}
