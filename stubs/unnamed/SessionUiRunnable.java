package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HsdpForwardingCallback; members as their callers use them.
public class SessionUiRunnable implements Runnable {
    public SessionUiRunnable() {
    }

    public SessionUiRunnable(HsdpForwardingCallback p0, int p1) {
    }

    public void run() {
    }
}
