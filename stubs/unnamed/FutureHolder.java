package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by TaskRunner and by 1 library file that nothing calls; members as their callers use them.
public class FutureHolder extends FutureBase {
}
