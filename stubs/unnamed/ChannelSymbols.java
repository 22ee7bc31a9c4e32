package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CancellableJobNode, ChannelIterator and by 1 library file that nothing calls; members as their callers use them.
public class ChannelSymbols {
    public static Object CLOSED;
    public static Object HANDLER_CLOSED;
    public static StatusCode HANDLER_INVOKED;
    public static Object NO_VALUE;
    public static Object RETRY;
    public static long SEGMENT_SIZE;
    public static Object SUSPENDED;
    public static Object SUSPEND_WITHOUT_WAITER;
}
