package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class BlobPayload {
    public static BlobPayload empty() {
        return null;
    }

    public static BlobPayload parseFrom(CodedInput p0, Object p1) {
        return null;
    }
}
