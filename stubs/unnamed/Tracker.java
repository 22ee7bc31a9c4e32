package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by RequestHolder and by stand-ins CoroutineRunner; members as their callers use them.
public class Tracker {
}
