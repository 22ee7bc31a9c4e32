package unnamed;

import java.util.concurrent.CancellationException;

// Stand-in for renamed library internals (unidentified library) used by CancellableJobNode and by stand-ins GlobalHelpers; members as their callers use them.
public class ChannelBuffer extends QueueChannel {
    public static long CLOSE_HANDLER_OFFSET;

    public void closeOrCancel(CancellationException p0, boolean p1) {
    }

    public boolean closeOrCancel(Throwable p0, boolean p1) {
        return false;
    }

    public Object completeResume(Object p0) {
        return null;
    }

    public Object getCloseCause() {
        return null;
    }

    public Object tryPrepare(Continuation p0) {
        return null;
    }

    public Object tryResumeWith(Continuation p0, Object p1) {
        return null;
    }
}
