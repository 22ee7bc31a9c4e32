package unnamed;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable; members as their callers use them.
public class ApiKey {
}
