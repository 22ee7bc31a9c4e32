package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class DefaultParamsEvent {
    public DefaultParamsEvent() {
    }

    public DefaultParamsEvent(AppServices p0, String p1, String p2, String p3, long p4, long p5, long p6, Bundle p7) {
    }
}
