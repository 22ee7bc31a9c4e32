package unnamed;

import android.os.Parcel;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ParcelReader {
    public static void writeBinder(Parcel p0, CompletionStub p1) {
    }
}
