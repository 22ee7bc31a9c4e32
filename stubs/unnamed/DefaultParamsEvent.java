package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins ProtoCodec; members as their callers use them.
public class DefaultParamsEvent {
    public DefaultParamsEvent() {
    }

    public DefaultParamsEvent(AppServices p0, String p1, String p2, String p3, long p4, long p5, long p6, Bundle p7) {
    }
}
