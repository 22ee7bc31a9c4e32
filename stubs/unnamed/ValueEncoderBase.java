package unnamed;

// Stand-in for renamed library internals (unidentified library) used by 2 library files that nothing calls; members as their callers use them.
public interface ValueEncoderBase {
    void writeBoolean(Boolean p0);

    void writeString(String p0);
}
