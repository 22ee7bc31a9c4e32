package unnamed;

// Stand-in for renamed library internals (unidentified library) used by NodeIterator; members as their callers use them.
public class RemovalSupport {
    public void onNodeRemoved(MapEntry p0) {
    }
}
