package unnamed;

// Stand-in for renamed library internals (okhttp-okio) that the mixed classes reach; members as their callers use them.
public class LoadTarget {
}
