package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import com.google.android.gms.measurement.internal.zzoq;

// Stand-in for renamed library internals (unidentified library) used by TriggerUrisCallbackStub, UploadBatchesCallbackStub; members as their callers use them.
public class TypedStub extends Binder {
    public TypedStub() {
    }

    public TypedStub(String p0) {
    }

    public IBinder asBinder() {
        return this;
    }

    public void onUploadBatches(zzoq p0) {
    }

    public boolean zza(int p0, Parcel p1, Parcel p2, int p3) {
        return false;
    }
}
