/*
 * Closeable that lowers a depth counter each time it is closed. If the counter is already 0, it
 * reports a mismatch through Check.report instead of going negative. depthLimit is a shared holder
 * created with 10.
 */
package unnamed;

import java.io.Closeable;

public final class RecursionDepthGuard implements Closeable {
    public static final DepthHolder depthLimit = new DepthHolder(10);
    public int depth;

    @Override
    public final void close() {
        if (this.depth > 0) {
            this.depth--;
        } else {
            Check.report("Mismatched calls to RecursionDepth (possible error in core library)");
        }
    }
}
