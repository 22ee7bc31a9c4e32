package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class ListenerRunnable implements Runnable {
    public ListenerRunnable() {
    }

    public ListenerRunnable(MultiTypeHolder p0, int p1, ResultListener p2) {
    }

    public void run() {
    }
}
