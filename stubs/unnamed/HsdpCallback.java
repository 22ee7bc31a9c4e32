package unnamed;

import android.os.Bundle;
import android.os.IBinder;

// Stand-in for renamed library internals (play-core) used by DispatchRunnable2, HsdpForwardingCallback and by stand-ins FallbackRunnable; members as their callers use them.
public interface HsdpCallback extends IBinder {
    void onAffordanceEnded();

    void onAffordanceStarted();

    default void onDeepLinkStarted() {}

    void onDismissed(Bundle p0);

    void onError(Bundle p0);

    void onShown(Bundle p0);
}
