package unnamed;

// Stand-in for renamed library internals (firebase) that the first commit lacks; used by DelegatingHolder, MultiTypeHolder and by stand-ins CrashController, ReportController; members as their callers use them.
public class ReportFilter {
}
