package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins HttpRequestData; members as their callers use them.
public class RequestBody {
}
