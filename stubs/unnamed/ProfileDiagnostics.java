package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface ProfileDiagnostics {
    void onInstallResult(int p0, Object p1);

    void onProfileCompressed();
}
