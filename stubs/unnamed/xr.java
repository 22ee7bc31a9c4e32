package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ChannelProvider, DelayProvider, RefCountedNode and by stand-ins QueueSegment; members as their callers use them.
public class xr {
}
