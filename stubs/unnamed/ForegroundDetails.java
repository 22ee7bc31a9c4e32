package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by SequentialExecutorWorker and by stand-ins UpdateTask; members as their callers use them.
public class ForegroundDetails {
}
