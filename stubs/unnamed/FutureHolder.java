package unnamed;

// Stand-in for renamed library internals (guava) that the first commit lacks; used by CompletionRunnable, TaskRunner; members as their callers use them.
public class FutureHolder extends FutureBase {
}
