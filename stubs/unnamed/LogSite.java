package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter and by stand-ins LogEntry; members as their callers use them.
public class LogSite {
}
