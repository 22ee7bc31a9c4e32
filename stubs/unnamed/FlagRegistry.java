package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class FlagRegistry {
    public static Flag BATCH_LIMIT;
    public static Flag DELAY_FLAG;
    public static Flag MAX_RETRY;
    public static Flag RETRY_BASE_MILLIS;
    public static Flag RETRY_MAX_MILLIS;
}
