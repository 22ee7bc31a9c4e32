package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by AppHelpers, BufferedChannelFlow; members as their callers use them.
public enum StartMode {
    DEFAULT, LAZY, ATOMIC, UNDISPATCHED
}
