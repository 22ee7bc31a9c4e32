package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers; members as their callers use them.
public class MappedSource {
}
