package unnamed;

import androidx.javascriptengine.IsolateTerminatedException;

// Stand-in for renamed library internals (okhttp-okio) used by RequestHolder and by stand-ins Console, EventConsumer, Provider and by 1 library file that nothing calls; members as their callers use them.
public class ErrorEvent {
    public ErrorEvent() {
    }

    public ErrorEvent(int p0, String p1) {
    }

    public IsolateTerminatedException toException() {
        return null;
    }
}
