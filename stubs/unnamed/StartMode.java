package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by AppHelpers and by 1 library file that nothing calls; members as their callers use them.
public enum StartMode {
    DEFAULT, LAZY, ATOMIC, UNDISPATCHED
}
