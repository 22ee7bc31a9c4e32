package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiTypeHolder and by stand-ins ReportUploader; members as their callers use them.
public class QueueExecutor {
}
