package unnamed;

import android.os.IBinder;
import android.os.Parcel;

// Stand-in for renamed library internals (unidentified library) used by BinderConnection, StatusCode; members as their callers use them.
public class cr2 {
    public cr2() {
    }

    public cr2(IBinder p0, String p1, int p2) {
    }

    public Parcel newInterfaceParcelByVersion() {
        return null;
    }

    public void transactVoidByVersion(Parcel p0, int p1) {
    }
}
