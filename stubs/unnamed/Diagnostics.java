package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils and by stand-ins ContextValueProvider; members as their callers use them.
public class Diagnostics {
}
