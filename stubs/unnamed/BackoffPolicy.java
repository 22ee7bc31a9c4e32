package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder; members as their callers use them.
public class BackoffPolicy {
    public static Object EMPTY;

    public BackoffPolicy() {
    }

    public BackoffPolicy(Object p0) {
    }
}
