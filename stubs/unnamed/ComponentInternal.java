package unnamed;

import android.app.Application;
import android.os.Handler;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
public class ComponentInternal {
    public ComponentInternal() {
    }

    public ComponentInternal(Application p0, Storage p1, Handler p2, SharedState p3, Executor2 p4, ByteSource p5, ConfigStore p6, Cache p7) {
    }
}
