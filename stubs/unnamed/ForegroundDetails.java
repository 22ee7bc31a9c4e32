package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins UpdateTask; members as their callers use them.
public class ForegroundDetails {
}
