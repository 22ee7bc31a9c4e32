package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemMessage, ItemsMessage, ProtoMessage2, TaskRunner and by 26 library files that nothing calls; members as their callers use them.
public class ProtoBase {
    public ConfigBase createBuilder() {
        return null;
    }

    public Object dynamicMethod(int p0) {
        return null;
    }

    public static void registerDefaultInstance(Class p0, ItemMessage p1) {
    }

    public static void registerDefaultInstance(Class p0, ItemsMessage p1) {
    }

    public static void registerDefaultInstance(Class p0, ProtoMessage2 p1) {
    }

    public void setTimestamp(long p0) {
    }

    public Object toBuilder() {
        return null;
    }

    public byte[] toByteArray() {
        return null;
    }
}
