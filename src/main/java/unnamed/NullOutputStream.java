/*
 * Output stream that discards every byte, while the array forms still reject a null array and the
 * ranged form checks off and len.
 */
package unnamed;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
	@Override
	public final void write(final int b) {
		// Noop.
	}

	@Override
	public final void write(final byte[] b) {
		b.getClass();
	}

	@Override
	public final void write(final byte[] b, final int off, final int len) {
		// getClass() throws NullPointerException on a null array before the bounds check runs.
		b.getClass();
		CommonUtils.checkPositionIndexes(off, len + off, b.length);
	}

	@Override
	public final String toString() { return "ByteStreams.nullOutputStream()"; }
}
