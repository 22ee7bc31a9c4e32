package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (firebase-measurement) that the mixed classes reach; members as their callers use them.
public class MeasurementUtils {
    public void sendBundle(BundleCallback p0, Bundle p1) {
    }
}
