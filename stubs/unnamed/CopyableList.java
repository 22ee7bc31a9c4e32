package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ObjectArrayList2 and by stand-ins MutableList; members as their callers use them.
public interface CopyableList {
}
