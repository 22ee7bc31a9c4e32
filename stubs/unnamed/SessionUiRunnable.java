package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class SessionUiRunnable implements Runnable {
    public SessionUiRunnable() {
    }

    public SessionUiRunnable(HsdpForwardingCallback p0, int p1) {
    }

    public void run() {
    }
}
