package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers; members as their callers use them.
public class LockHolder {
    public final int kind;

    public LockHolder(int kind) {
        this.kind = kind;
    }
}
