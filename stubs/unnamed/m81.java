package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RefCountedNode; members as their callers use them.
public interface m81 {
}
