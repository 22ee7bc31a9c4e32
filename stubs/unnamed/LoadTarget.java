package unnamed;

// Stand-in for renamed library internals (okhttp-okio) used by SequentialExecutorWorker and by stand-ins LoaderRequest; members as their callers use them.
public class LoadTarget {
}
