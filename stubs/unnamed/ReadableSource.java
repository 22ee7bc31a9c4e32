package unnamed;

// Stand-in for renamed library internals (play-games) that the mixed classes reach; members as their callers use them.
public class ReadableSource {
}
