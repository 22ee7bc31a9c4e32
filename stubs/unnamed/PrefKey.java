package unnamed;

// Stand-in for renamed library internals (ump) that the mixed classes reach; members as their callers use them.
public final class PrefKey {
    public String fileName;
    public String keyName;
}
