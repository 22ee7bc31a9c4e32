package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder and by stand-ins ReportUploader; members as their callers use them.
public class QueueExecutor {
}
