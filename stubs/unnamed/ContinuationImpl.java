package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ChannelIterator and by 4 library files that nothing calls; members as their callers use them.
public class ContinuationImpl extends pr {
}
