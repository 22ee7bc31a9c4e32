package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder, MultiTypeHolder and by stand-ins CrashController, ReportController; members as their callers use them.
public class ReportFilter {
}
