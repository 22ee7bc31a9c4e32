package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ScriptHelpers and by 1 library file that nothing calls; members as their callers use them.
public class LifecycleState {
    public static Object INITIALIZED;
    public static Object STARTED;

    public int compareTo(Object p0) {
        return 0;
    }
}
