/*
 * Reader whose close and read both throw AssertionError, so any attempt to read from or close it
 * fails immediately.
 */
package unnamed;

import java.io.Reader;

public final class UnsupportedReader extends Reader {
    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        throw new AssertionError();
    }

    @Override // java.io.Reader
    public final int read(char[] cArr, int i, int i2) {
        throw new AssertionError();
    }
}
