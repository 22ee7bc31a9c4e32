package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class GlobalHelpers {
    public static void closeChannel(ChannelBuffer p0) {
    }
}
