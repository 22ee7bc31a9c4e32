package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public interface EventReceiver {
    void logEvent(String p0, Bundle p1);

    void setAnalyticsReceiver(BreadcrumbReceiver p0);
}
