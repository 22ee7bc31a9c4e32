package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class MessageText {
    public static String join(int p0, String p1) {
        return null;
    }
}
