package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DispatchRunnable2; members as their callers use them.
public class BackgroundCall {
    public Object call() {
        return null;
    }
}
