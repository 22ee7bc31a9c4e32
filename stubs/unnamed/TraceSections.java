package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2 and by 1 library file that nothing calls; members as their callers use them.
public class TraceSections {
    public static void begin(String p0) {
    }
}
