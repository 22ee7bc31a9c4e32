package unnamed;

// Stand-in for renamed library internals (androidx-other) that the first commit lacks; used by CallbackInvoker, DataStoreFactory, Http2ReaderTask, LazyValueSupplier, ProtoDataStoreLambda, RequestHolder and 1 more; members as their callers use them.
public interface Supplier {
    Object get();
}
