package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder and by stand-ins WorkSpec; members as their callers use them.
public class Constraints {
    public static Constraints NONE;
    public ContentUriTriggers contentUriTriggers;
    public Object requiredNetworkType;
    public boolean requiresBatteryNotLow;
    public boolean requiresCharging;
    public boolean requiresDeviceIdle;
    public boolean requiresStorageNotLow;
    public Object triggerContentUpdateDelay;
    public Object triggerMaxContentDelay;

    public Constraints() {
    }

    public Constraints(int p0) {
    }
}
