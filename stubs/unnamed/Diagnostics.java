package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CommonUtils and by stand-ins ContextValueProvider; members as their callers use them.
public class Diagnostics {
}
