package unnamed;

import java.io.FileInputStream;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter, HermeticOverrides and by stand-ins lw1; members as their callers use them.
public class no {
    public static String O(FileInputStream p0) {
        return null;
    }

    public void o() {
    }

    public static void o(FileInputStream p0, String p1) {
    }
}
