package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder and by stand-ins CoroutineRunner; members as their callers use them.
public class Tracker {
}
