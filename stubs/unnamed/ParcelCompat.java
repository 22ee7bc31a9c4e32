package unnamed;

import android.os.Bundle;
import android.os.Parcel;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2, StatusCode; members as their callers use them.
public class ParcelCompat {
    public static int flag;

    public static void writeBinder(Parcel p0, CallbackStub p1) {
    }

    public static void writeBundle(Parcel p0, Bundle p1) {
    }
}
