package unnamed;

// Stand-in for renamed library internals (androidx-room) used by VariantHolder; members as their callers use them.
public class RoomQuery {
    public static RoomQuery acquire(int p0, String p1) {
        return null;
    }

    public void bindNull(int p0) {
    }

    public void bindString(int p0, String p1) {
    }

    public void release() {
    }
}
