package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (firebase analytics connector) used by DelegatingAdapter and by stand-ins q6; members as their callers use them.
public class AnalyticsConnector {
    public void logEvent(String p0, String p1, Bundle p2) {
    }
}
