package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class LockTwo {
    public final int kind;

    public LockTwo(int kind) {
        this.kind = kind;
    }
}
