package unnamed;

// Stand-in for renamed library internals (androidx-work) used by MultiRoleAdapter; members as their callers use them.
public class LogEntry {
    public LogSite site;
    public int timestampNanos;
}
