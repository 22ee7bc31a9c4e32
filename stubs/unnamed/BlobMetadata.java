package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VersionedBlob; members as their callers use them.
public class BlobMetadata {
    public static BlobMetadata EMPTY;

    public static BlobMetadata parseFrom(CodedInput p0) {
        return null;
    }
}
