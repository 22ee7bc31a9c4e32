package unnamed;

import java.io.InputStream;

// Stand-in for renamed library internals (play-games) that the mixed classes reach; members as their callers use them.
public class CloseUtils {
    public static void closeFinally(InputStream p0, Object p1) {
    }

    public static void closeFinally(InputStream p0, Throwable p1) {
    }
}
