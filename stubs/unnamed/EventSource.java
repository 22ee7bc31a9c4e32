package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by AtomicHelperBase and by 1 library file that nothing calls; members as their callers use them.
public class EventSource {
}
