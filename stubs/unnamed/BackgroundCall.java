package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2; members as their callers use them.
public class BackgroundCall {
    public Object call() {
        return null;
    }
}
