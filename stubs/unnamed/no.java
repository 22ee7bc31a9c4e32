package unnamed;

import java.io.FileInputStream;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class no {
    public static String O(FileInputStream p0) {
        return null;
    }

    public void o() {
    }

    public static void o(FileInputStream p0, String p1) {
    }
}
