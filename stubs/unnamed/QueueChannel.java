package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator and by stand-ins ChannelBuffer; members as their callers use them.
public class QueueChannel {
    public static AtomicLongFieldUpdater RECEIVE_COUNTER;
    public static AtomicReferenceFieldUpdater SEGMENT_REF;
    public Invoker onUndeliveredElement;

    public Throwable closeCause() {
        return null;
    }

    public QueueSegment findSegment(long p0, QueueSegment p1) {
        return null;
    }

    public boolean isClosed() {
        return false;
    }

    public Throwable receiveException() {
        return null;
    }

    public long sendCounter() {
        return 0L;
    }

    public Object updateCell(QueueSegment p0, int p1, long p2, ChannelIterator p3) {
        return null;
    }

    public Object updateCell(QueueSegment p0, int p1, long p2, Object p3) {
        return null;
    }
}
