package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase; members as their callers use them.
public class LockTwo {
    public final int kind;

    public LockTwo(int kind) {
        this.kind = kind;
    }
}
