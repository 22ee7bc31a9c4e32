package unnamed;

import com.google.android.gms.measurement.internal.zzoq;

// Stand-in for renamed library internals (firebase-measurement) that the first commit lacks; used by MeasurementServiceProxy, TaskRunner, UploadBatchesCallbackStub; members as their callers use them.
public interface ConsentListener {
    default void onBatches(zzoq p0) {}
}
