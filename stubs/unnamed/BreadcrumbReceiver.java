package unnamed;

// Stand-in for renamed library internals (firebase) used by DelegatingHolder and by stand-ins EventReceiver; members as their callers use them.
public class BreadcrumbReceiver {
    public CrashReportCore core;
}
