package unnamed;

import android.view.View;

// Stand-in for renamed library internals (kotlin-coroutines) used by DispatchRunnable2, VariantHolder and by stand-ins UrlRequestState and by 1 library file that nothing calls; members as their callers use them.
public class UiRunnable implements Runnable {
    public UiRunnable() {
    }

    public UiRunnable(UrlRequestState p0, int p1, UrlResponseHeaders p2) {
    }

    public UiRunnable(VariantHolder p0, int p1, View p2) {
    }

    public void run() {
    }
}
