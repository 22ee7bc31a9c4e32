package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VersionedBlob; members as their callers use them.
public class BlobPayload {
    public static BlobPayload empty() {
        return null;
    }

    public static BlobPayload parseFrom(CodedInput p0, Object p1) {
        return null;
    }
}
