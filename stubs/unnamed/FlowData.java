package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by BufferedChannelFlow, ForwardingFlow, SpanTextUtils; members as their callers use them.
public interface FlowData<T> {
    Object collect(Object collector);
}
