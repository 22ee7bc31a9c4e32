package unnamed;

import android.os.Parcel;

// Stand-in for renamed library internals (unidentified library) used by StatusCode; members as their callers use them.
public class ServiceProxy {
    public Parcel newInterfaceParcelByVersion() {
        return null;
    }

    public void transactVoidByVersion(Parcel p0, int p1) {
    }
}
