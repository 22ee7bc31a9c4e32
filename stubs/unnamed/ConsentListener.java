package unnamed;

import com.google.android.gms.measurement.internal.zzoq;

// Stand-in for renamed library internals (firebase-measurement) used by TaskRunner, UploadBatchesCallbackStub and by 1 library file that nothing calls; members as their callers use them.
public interface ConsentListener {
    default void onBatches(zzoq p0) throws android.os.RemoteException {}
}
