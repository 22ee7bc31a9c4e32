package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ChannelIterator, CollectContinuation, FileLockContinuation, FlowCollectContinuation, ResumableCall; members as their callers use them.
public class ContinuationImpl extends pr {
}
