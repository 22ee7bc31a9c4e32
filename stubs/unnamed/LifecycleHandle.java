package unnamed;

// Stand-in for renamed library internals (androidx-other) that the mixed classes reach; members as their callers use them.
public class LifecycleHandle extends androidx.lifecycle.a {
}
