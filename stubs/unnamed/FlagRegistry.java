package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by 3 library files that nothing calls; members as their callers use them.
public class FlagRegistry {
    public static Flag BATCH_LIMIT;
    public static Flag DELAY_FLAG;
    public static Flag MAX_RETRY;
    public static Flag RETRY_BASE_MILLIS;
    public static Flag RETRY_MAX_MILLIS;
}
