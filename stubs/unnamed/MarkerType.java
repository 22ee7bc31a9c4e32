package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
public class MarkerType {
}
