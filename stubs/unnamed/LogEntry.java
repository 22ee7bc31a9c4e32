package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by MultiRoleAdapter; members as their callers use them.
public class LogEntry {
    public LogSite site;
    public int timestampNanos;
}
