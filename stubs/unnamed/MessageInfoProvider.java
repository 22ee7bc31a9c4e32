package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface MessageInfoProvider {
    default boolean isSupported(Class p0) { return false; }

    default ProtoMessageInfo2 messageInfoFor(Class p0) { return null; }
}
