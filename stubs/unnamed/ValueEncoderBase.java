package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface ValueEncoderBase {
    void writeBoolean(Boolean p0);

    void writeString(String p0);
}
