package unnamed;

import android.os.Bundle;
import com.google.android.gms.measurement.internal.zzbh;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins AppServices, MeasurementService; members as their callers use them.
public class EventStore {
    public zzbh buildEvent(String p0, Bundle p1, String p2, long p3, long p4, boolean p5) {
        return null;
    }

    public void storeResult(BundleCallback p0, byte[] p1) {
    }
}
