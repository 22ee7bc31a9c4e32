package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (unidentified library) used by CronetUploadSink; members as their callers use them.
public class BaseUploadSink {
    public BaseUploadSink() {
    }

    public BaseUploadSink(Executor p0, UploadProvider p1, RequestCallback p2) {
    }

    public void handleError(Exception p0) {
    }
}
