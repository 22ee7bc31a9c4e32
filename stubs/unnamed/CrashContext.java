package unnamed;

// Stand-in for renamed library internals (firebase) that the first commit lacks; used by MultiTypeHolder; members as their callers use them.
public class CrashContext {
    public CrashController controller;
}
