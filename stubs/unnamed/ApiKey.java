package unnamed;

// Stand-in for renamed library internals (gms-base) that the first commit lacks; used by DispatchRunnable; members as their callers use them.
public class ApiKey {
}
