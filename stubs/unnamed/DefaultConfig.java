package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ProtoMessage2; members as their callers use them.
public class DefaultConfig {
    public static DefaultConfig getDefaultInstance() {
        return null;
    }
}
