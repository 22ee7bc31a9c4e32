package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered big-endian reader over a stream, for the downloaded list (PuzzleLibrary.syncDwlList):
 * bytes, shorts, ints and short strings (a length byte, then the bytes). The caller may take bytes
 * straight from buffer between pos and limit. With no stream, the whole input is in buffer.
 */
public class FontCallback {
    public final Object stream;
    public Object buffer;
    public int pos;
    public int limit;

    /** Other roles of this name: the author's top-list entry (TraceHelper.buildRankText, ActionClickListener 0: ranks by
     * mode, the shown mode, its description) and a font request's answer (androidx FontCallback: the hooks below). */
    public Object ranks;
    public int rankIndex;
    public int mode;
    public Object description;

    /** The requested font is ready (a font request's answer); nothing to do by default. */
    public void onTypefaceReady(android.graphics.Typeface typeface) {
    }

    /** The requested font could not be had; nothing to do by default. */
    public void onFailure() {
    }

    public FontCallback(InputStream stream) {
        this.stream = stream;
        this.buffer = new byte[8192];
    }

    public FontCallback(byte[] data) {
        this.stream = null;
        this.buffer = data;
        this.limit = data.length;
    }

    private void require(int n) throws IOException {
        if (limit - pos >= n) {
            return;
        }
        byte[] buf = (byte[]) buffer;
        System.arraycopy(buf, pos, buf, 0, limit - pos);
        limit -= pos;
        pos = 0;
        while (limit < n) {
            int read = stream == null ? -1 : ((InputStream) stream).read(buf, limit, buf.length - limit);
            if (read < 0) {
                throw new EOFException();
            }
            limit += read;
        }
    }

    public byte readByte() throws IOException {
        require(1);
        return ((byte[]) buffer)[pos++];
    }

    public short readShort() throws IOException {
        require(2);
        byte[] buf = (byte[]) buffer;
        short v = (short) ((buf[pos] & 0xff) << 8 | buf[pos + 1] & 0xff);
        pos += 2;
        return v;
    }

    public int readInt() throws IOException {
        require(4);
        byte[] buf = (byte[]) buffer;
        int v = (buf[pos] & 0xff) << 24 | (buf[pos + 1] & 0xff) << 16 | (buf[pos + 2] & 0xff) << 8 | buf[pos + 3] & 0xff;
        pos += 4;
        return v;
    }

    public String readString() throws IOException {
        int size = readByte() & 0xff;
        require(size);
        String s = new String((byte[]) buffer, pos, size);
        pos += size;
        return s;
    }
}
