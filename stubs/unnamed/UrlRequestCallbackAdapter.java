package unnamed;

// Stand-in for renamed library internals (cronet) used by DispatchRunnable2, VariantHolder; members as their callers use them.
public class UrlRequestCallbackAdapter {
    public CronetCallbackDelegate callback;
    public UrlRequestState request;

    public void cleanup() {
    }
}
