package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by AdActivityListener, AdCallbacks, BundleEntryDispatcher, CallbackInvoker, FunctionAdapter, Http2ReaderTask and 4 more; members as their callers use them.
public class UnitValue {
    public static Object INSTANCE;
}
