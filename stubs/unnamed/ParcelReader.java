package unnamed;

import android.os.Parcel;

// Stand-in for renamed library internals (unidentified library) used by StatusCode, TriggerUrisCallbackStub, UploadBatchesCallbackStub and by 3 library files that nothing calls; members as their callers use them.
public class ParcelReader {
    public static Object a(Parcel p0, Object p1) {
        return null;
    }

    public static void checkConsumed(Parcel p0) {
    }

    public static void d(Parcel p0) {
    }

    public static void writeBinder(Parcel p0, CompletionStub p1) {
    }
}
