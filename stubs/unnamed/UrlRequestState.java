package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.chromium.net.impl.zzx;

// Stand-in for renamed library internals (cronet) used by CronetUploadSink, DispatchRunnable2, VariantHolder and by stand-ins UiRunnable, UrlRequestCallbackAdapter; members as their callers use them.
public class UrlRequestState extends org.chromium.net.UrlRequest {
    public String currentUrl;
    public CronetEngineState engine;
    public Object pendingRedirectUrl;
    public AtomicInteger state;
    public List urlChain;

    public void start() {
    }

    public void cancel() {
    }

    public void fail(Exception p0) {
    }

    public void failWith(zzx p0) {
    }

    public static void reportCallbackError(UrlRequestState p0, String p1, Exception p2) {
    }

    public void transitionState(int p0, int p1, UiRunnable p2) {
    }
}
