package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder; members as their callers use them.
public class WorkSpecEntry {
    public WorkSpecEntry() {
    }

    public WorkSpecEntry(String p0, long p1, Object p2) {
    }

    public WorkSpecEntry clone() {
        return null;
    }
}
