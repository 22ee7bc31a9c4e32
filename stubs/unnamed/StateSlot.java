package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class StateSlot {
    public static long valueOffset;

    public StateSlot() {
    }

    public StateSlot(Object p0) {
    }

    public boolean compareAndSet(Object p0, Object p1) {
        return false;
    }
}
