package unnamed;

// Stand-in for renamed library internals (play-billing) used by CronetUploadSink, DispatchRunnable2; members as their callers use them.
public interface CallbackTarget {
}
