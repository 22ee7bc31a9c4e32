package unnamed;

import android.app.Activity;
import java.util.Map;

// Stand-in for renamed library internals (unidentified library) used by HsdpForwardingCallback; members as their callers use them.
public class FallbackRunnable implements Runnable {
    public FallbackRunnable() {
    }

    public FallbackRunnable(HsdpForwardingCallback p0, Activity p1, String p2, String p3, HsdpCallback p4, Map p5, int p6) {
    }

    public FallbackRunnable(HsdpForwardingCallback p0, HsdpCallback p1, Activity p2, String p3, String p4, Map p5, int p6) {
    }

    public void run() {
    }
}
