package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public interface SettingsListener {
    void applySettings(int p0, int p1, int p2, String p3, String p4, boolean p5, int[] p6);
}
