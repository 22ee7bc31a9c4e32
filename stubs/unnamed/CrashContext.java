package unnamed;

// Stand-in for renamed library internals (firebase) used by MultiTypeHolder; members as their callers use them.
public class CrashContext {
    public CrashController controller;
}
