package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by CancellableJobNode; members as their callers use them.
public interface ProducerHandle {
}
