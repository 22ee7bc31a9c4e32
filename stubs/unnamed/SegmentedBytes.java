package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ScriptHelpers; members as their callers use them.
public class SegmentedBytes {
    public int[] directory;
    public byte[][] segments;
}
