package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public class q6 {
    public AnalyticsConnector a;
}
