package unnamed;

import android.os.Bundle;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzoo;
import com.google.android.gms.measurement.internal.zzr;
import java.util.List;

// Stand-in for renamed library internals (firebase-measurement) used by DeferredTask2, TaskRunner and by stand-ins ContextHolder and by 1 library file that nothing calls; members as their callers use them.
public interface MeasurementServiceInterface {
    List getUserProperties(String p0, String p1, boolean p2, zzr p3) throws android.os.RemoteException;

    Object getUserPropertiesForApp(Object p0, String p1, String p2, boolean p3) throws android.os.RemoteException;

    void requestTriggerUris(zzr p0, Bundle p1, TriggerUrisCallbackStub p2) throws android.os.RemoteException;

    void requestUploadBatches(zzr p0, zzoo p1, UploadBatchesCallbackStub p2) throws android.os.RemoteException;

    byte[] uploadEvent(zzbh p0, String p1) throws android.os.RemoteException;
}
