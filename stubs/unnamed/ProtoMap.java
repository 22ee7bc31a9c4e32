package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by CommonUtils; members as their callers use them.
public class ProtoMap {
    public boolean mutable;

    public void checkMutable() {
    }

    public boolean isEmpty() {
        return false;
    }

    public ProtoMap mutableCopy() {
        return null;
    }

    public void putAll(ProtoMap p0) {
    }
}
