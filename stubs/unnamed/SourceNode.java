package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase; members as their callers use them.
public class SourceNode {
}
