package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator and by stand-ins QueueChannel; members as their callers use them.
public class QueueSegment extends RefCountedNode {
    public long segmentId;

    public QueueSegment(long p0, RefCountedNode p1, int p2) {
        super(p0, p1, p2);
    }

    public void clearSlot(int p0, xr p1) {
    }

    public int getSegmentSize() {
        return 0;
    }

    public void onProcessed() {
    }
}
