package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class LoadSource {
    public static Object DEFAULT;
}
