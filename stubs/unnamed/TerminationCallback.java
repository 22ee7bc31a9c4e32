package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ListenerRegistry, RequestHolder; members as their callers use them.
public class TerminationCallback {
}
