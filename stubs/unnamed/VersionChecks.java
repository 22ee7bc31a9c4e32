package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class VersionChecks {
    public static boolean isAtLeastO() {
        return false;
    }
}
