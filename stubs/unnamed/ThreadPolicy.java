package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ThreadPolicy extends SharedState {
    public static boolean shouldPost() {
        return false;
    }
}
