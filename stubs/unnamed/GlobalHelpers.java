package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CancellableJobNode; members as their callers use them.
public class GlobalHelpers {
    public static void closeChannel(ChannelBuffer p0) {
    }
}
