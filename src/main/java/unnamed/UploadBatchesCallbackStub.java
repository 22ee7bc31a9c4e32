/*
 * Callback stub that receives upload batches and hands them to a waiting thread through a shared
 * AtomicReference. zza accepts only transaction code 2: it reads a zzoq from the parcel and passes
 * it to onUploadBatches. That method logs the batch count, stores the batches in the reference and
 * wakes every thread waiting on the reference's monitor.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.measurement.internal.zzoq;

import java.util.concurrent.atomic.AtomicReference;

public final class UploadBatchesCallbackStub extends TypedStub implements ConsentListener {
    public final AtomicReference resultRef;
    public final ContextHolder owner;

    public UploadBatchesCallbackStub(ContextHolder owner, AtomicReference reference) {
        super("com.google.android.gms.measurement.internal.IUploadBatchesCallback");
        this.resultRef = reference;
        this.owner = owner;
    }

    @Override
    public final void onUploadBatches(zzoq batches) {
        synchronized (resultRef) {
            AppServices appServices = (AppServices) owner.a;
            Logger3 logger = appServices.f;
            AppServices.l(logger);
            logger.n.c(batches.f.size(), "[sgtm] Got upload batches from service. count");
            resultRef.set(batches);
            resultRef.notifyAll();
        }
    }

    @Override
    public final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        if (code != 2) {
            return false;
        }
        zzoq batches = (zzoq) ParcelReader.a(data, zzoq.CREATOR);
        ParcelReader.d(data);
        onUploadBatches(batches);
        return true;
    }
}
