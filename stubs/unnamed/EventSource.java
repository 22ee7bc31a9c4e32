package unnamed;

// Stand-in for renamed library internals (ads-sdk) that the first commit lacks; used by AdsEventListener, AtomicHelperBase; members as their callers use them.
public class EventSource {
}
