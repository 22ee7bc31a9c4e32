package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DispatchRunnable, ThreadUtils; members as their callers use them.
public class ThreadPolicy extends SharedState {
    public static boolean shouldPost() {
        return false;
    }
}
