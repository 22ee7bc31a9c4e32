package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder and by stand-ins SystemIdInfoDao; members as their callers use them.
public class SystemIdInfo {
    public SystemIdInfo() {
    }

    public SystemIdInfo(String p0, int p1) {
    }
}
