package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CancellableJobNode; members as their callers use them.
public class GlobalHelpers {
    public static void closeChannel(ChannelBuffer p0) {
    }
}
