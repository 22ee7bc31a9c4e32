package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for renamed library internals (unidentified library) used by PlayGamesHelper; members as their callers use them.
// Kotlin's use {}: the stream is closed; a close failure is added to the cause that ended the block.
public class CloseUtils {
    public static void closeFinally(InputStream p0, Object p1) {
        closeFinally(p0, p1 instanceof Throwable ? (Throwable) p1 : null);
    }

    public static void closeFinally(InputStream p0, Throwable p1) {
        if (p0 == null) {
            return;
        }
        try {
            p0.close();
        } catch (IOException e) {
            if (p1 != null) {
                p1.addSuppressed(e);
            }
        }
    }
}
