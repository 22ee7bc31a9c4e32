package unnamed;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable and by stand-ins AccountAccessorProxy; members as their callers use them.
public class AccountAccessor {
}
