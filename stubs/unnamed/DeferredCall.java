package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class DeferredCall implements Runnable {
    public DeferredCall() {
    }

    public DeferredCall(int p0, VariantHolder p1) {
    }

    public void run() {
    }
}
