package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class BlobMetadata {
    public static BlobMetadata EMPTY;

    public static BlobMetadata parseFrom(CodedInput p0) {
        return null;
    }
}
