package unnamed;

import com.google.android.gms.measurement.internal.zzr;

// Stand-in for renamed library internals (firebase-measurement) used by DeferredTask2, MultiRoleAdapter, TaskRunner, TriggerUrisCallbackStub, UploadBatchesCallbackStub and by stand-ins AppServices, LoginForm; members as their callers use them.
public class ContextHolder {
    public Object a;
    public Object context;
    public MeasurementServiceInterface measurementService;
    public MeasurementServiceInterface service;
    public Object services;

    public zzr createSession(boolean p0) {
        return null;
    }

    public void ensureConnected() {
    }

    public void ensureInitialized() {
    }

    public void markServiceUsed() {
    }

    public void releaseConnection() {
    }

    public void runOnService(LoginForm p0) {
    }
}
