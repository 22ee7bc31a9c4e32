package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ComponentHolder and by stand-ins ComponentResolver, DependencyErrors; members as their callers use them.
public class DependencyKey {
    public static DependencyKey forClass(Class p0) {
        return null;
    }
}
