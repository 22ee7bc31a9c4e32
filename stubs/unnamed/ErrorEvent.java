package unnamed;

import androidx.javascriptengine.IsolateTerminatedException;

// Stand-in for renamed library internals (okhttp-okio) that the mixed classes reach; members as their callers use them.
public class ErrorEvent {
    public ErrorEvent() {
    }

    public ErrorEvent(int p0, String p1) {
    }

    public IsolateTerminatedException toException() {
        return null;
    }
}
