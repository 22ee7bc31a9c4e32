/*
 * Decompresses a gzip stream read from another source and checks its header and trailer along the
 * way. read runs a state machine kept in state: 0 parses the header, 1 inflates the body into the
 * caller's sink, 2 checks the trailer and 3 is finished. The buffered source feeds both the header
 * parsing and the inflater source, so the header must be fully consumed before inflating starts.
 * crc first covers the header when a header CRC is requested, is then reset, and afterwards covers
 * every inflated byte so the trailer can be checked.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

public final class GzipSource implements Source {
    /**
     * Parse step: 0 header, 1 body, 2 trailer, 3 done; read only moves it forward.
     */
    public byte state;
    public final Inflater inflater;

    public final BufferedSource source;

    public final InflaterSource inflaterSource;

    public final CRC32 crc;

    /**
     * Feeds byteCount bytes of the buffer, starting offset bytes past its head, into crc without
     * consuming them. The first loop walks segments until offset falls inside one: with segments
     * of 4 and 6 bytes and offset 5, it drops 4 and starts at byte 1 of the second segment. Later
     * segments are read from their pos, which is why offset is reset to 0. Callers require the
     * bytes to be buffered before calling.
     */
    public final void updateCrc(final Buffer buffer, long offset, long byteCount) {
        Segment segment = buffer.head;
        // Skip the segments that lie entirely before the offset.
        while (true) {
            final long segmentSize = segment.limit - segment.pos;
            if (offset < segmentSize) {
                break;
            }
            offset -= segmentSize;
            segment = segment.next;
        }

        while (byteCount > 0L) {
            final int start = (int)(segment.pos + offset);
            final int toUpdate = (int)Math.min(segment.limit - start, byteCount);
            this.crc.update(segment.data, start, toUpdate);
            byteCount -= (long)toUpdate;
            segment = segment.next;
            offset = 0L;
        }
    }

    /**
     * Throws an IOException showing both values in hex when they differ; name appears only in the
     * message.
     */
    public static void checkValue(final int expected, final String name, final int actual) {
        if (actual != expected) {
            String message = String.format("%s: actual 0x%08x != expected 0x%08x",
                    Arrays.copyOf(new Object[]{name, actual, expected}, 3));
            throw sneakyThrow(new IOException(message));
        }
    }

    public GzipSource(final Source source) {
        this.source = new BufferedSource(source);
        // Raw mode with no zlib wrapper, because this class reads the gzip header and trailer
        // itself.
        this.inflater = new Inflater(true);
        this.inflaterSource = new InflaterSource(this.source, this.inflater);
        this.crc = new CRC32();
    }

    @Override
    public void close() throws IOException {
        // Closing goes only through the inflater source.
        this.inflaterSource.close();
    }

    @Override
    public long read(final Buffer sink, final long byteCount) {
        try {
            final BufferedSource source = this.source;
            final Buffer buffer = source.buffer;
            byte state = this.state;
            final CRC32 crc = this.crc;
            if (state == 0) {
                // Fixed 10-byte header; byte 3 holds the flags.
                source.require(10L);
                byte flags = buffer.getByte(3L);
                boolean checkHeaderCrc;
                // Flag bit 1 requests a header CRC; when it is set, each header part below is fed
                // to crc before it is skipped.
                if ((flags >> 1 & 1) == 1) {
                    checkHeaderCrc = true;
                } else {
                    checkHeaderCrc = false;
                }

                if (checkHeaderCrc) {
                    this.updateCrc(buffer, 0L, 10L);
                }

                // Compares the first two header bytes with the fixed expected value; skip(8) then
                // drops the remaining eight of the ten.
                checkValue(8075, "", source.readShort());
                source.skip(8L);
                // Optional extra field, preceded by its little-endian length.
                if ((flags >> 2 & 1) == 1) {
                    source.require(2L);
                    if (checkHeaderCrc) {
                        this.updateCrc(buffer, 0L, 2L);
                    }

                    short extraLengthLe = buffer.readShort();
                    // The length is stored little-endian, so the big-endian short is byte-swapped:
                    // bytes 05 00 read as 0x0500 and become 5.
                    long extraLength = (short) ((extraLengthLe & 0xff) << 8 | (extraLengthLe & 0xff00) >>> 8) & 0xffff;
                    source.require(extraLength);
                    if (checkHeaderCrc) {
                        this.updateCrc(buffer, 0L, extraLength);
                    }

                    source.skip(extraLength);
                }

                // Optional zero-terminated file name.
                if ((flags >> 3 & 1) == 1) {
                    // Searches the buffered source for the terminating zero; index + 1 covers the
                    // name and its terminator, and a missing terminator ends in EOFException.
                    long index = source.indexOf((byte)0, 0L, Long.MAX_VALUE);
                    if (index == -1L) {
                        throw new EOFException();
                    }

                    if (checkHeaderCrc) {
                        this.updateCrc(buffer, 0L, index + 1L);
                    }

                    source.skip(index + 1L);
                }

                // Optional zero-terminated comment.
                if ((flags >> 4 & 1) == 1) {
                    // Handled like the file name: everything up to and including the zero byte is
                    // dropped.
                    long index = source.indexOf((byte)0, 0L, Long.MAX_VALUE);
                    if (index == -1L) {
                        throw new EOFException();
                    }

                    if (checkHeaderCrc) {
                        this.updateCrc(buffer, 0L, index + 1L);
                    }

                    source.skip(index + 1L);
                }

                if (checkHeaderCrc) {
                    source.require(2L);
                    // The stored header CRC is the low 16 bits of the CRC32 over all earlier
                    // header bytes; crc is then reset so the body checksum starts fresh.
                    short headerCrcLe = buffer.readShort();
                    checkValue((short) ((headerCrcLe & 0xff) << 8 | (headerCrcLe & 0xff00) >>> 8), "",
                            (short) (int) crc.getValue());
                    crc.reset();
                }

                this.state = 1;
                state = 1;
            }

            if (state == 1) {
                // Records where the new bytes begin in sink so that only the bytes just inflated
                // are added to crc.
                long offset = sink.size;
                long read = this.inflaterSource.read(sink, byteCount);
                if (read != -1L) {
                    this.updateCrc(sink, offset, read);
                    return read;
                }

                // The end of deflate data moves straight on to the trailer within the same call.
                this.state = 2;
                state = 2;
            }

            if (state == 2) {
                // Trailer: CRC32 and uncompressed size of the body.
                checkValue(source.readIntLe(), "", (int) crc.getValue());
                // The size is checked against the inflater's written-byte count cut to an int, so
                // it is compared modulo 2^32.
                checkValue(source.readIntLe(), "ISIZE", (int) this.inflater.getBytesWritten());
                this.state = 3;
                // Bytes left over after the trailer produce a warning and a return of 0; the next
                // call finds state 3 and returns -1.
                if (!source.exhausted()) {
                    ErrorReport.warn("gzip finished without exhausting source");
                    return 0L;
                }
            }

            return -1L;
        } catch (Throwable thrown) {
            // Any error, checked or not, leaves read unchanged, so IOExceptions escape even though
            // the signature does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Timeout timeout() {
        // Uses the timeout of the source wrapped by the buffered source.
        return this.source.source.timeout();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
