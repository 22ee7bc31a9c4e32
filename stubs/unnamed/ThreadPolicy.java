package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable, ThreadUtils; members as their callers use them.
public class ThreadPolicy extends SharedState {
    public static boolean shouldPost() {
        return false;
    }
}
