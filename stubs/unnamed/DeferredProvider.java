package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ComponentHolder and by stand-ins ComponentResolver; members as their callers use them.
public class DeferredProvider {
}
