package unnamed;

// Stand-in for renamed library internals (guava) used by TaskRunner and by 1 library file that nothing calls; members as their callers use them.
public class FutureHolder extends FutureBase {
}
