package unnamed;

import android.app.Application;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class SessionProvider {
    public SessionProvider() {
    }

    public SessionProvider(Application p0, SharedState p1, Session p2, boolean p3) {
    }
}
