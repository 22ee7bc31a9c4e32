package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (firebase-measurement) used by DeferredTask2 and by stand-ins AppServices; members as their callers use them.
public class MeasurementUtils {
    public void sendBundle(BundleCallback p0, Bundle p1) {
    }
}
