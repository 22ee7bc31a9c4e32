/*
 * Encodes protocol-buffer wire data into a fixed byte array and writes the array to an
 * OutputStream whenever the next value might not fit. The data covers varints, little-endian
 * fixed-width integers, length-prefixed strings and byte sequences, and nested messages. Each
 * tagged or untagged write first calls ensureSpace with an upper bound on the bytes it will add,
 * then calls raw helpers that assume that room and advance position without their own checks.
 * position is the shared state: it counts buffered bytes, and flushBuffer hands them to out and
 * resets it to zero. Bytes stay buffered until a flush, so the last ones reach out only when
 * flushBuffer is called.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzacy;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedCodedOutputStream extends CodedOutputBase {
    public final OutputStream out;
    /**
     * Staging area, at least 20 bytes long, so the largest reservation any method makes (20 bytes)
     * fits once the buffer has been flushed.
     */
    public final byte[] buffer;
    /**
     * Index of the next free byte, kept between 0 and limit.
     */
    public int position;
    /**
     * Fixed capacity, equal to buffer.length.
     */
    public final int limit;

    public BufferedCodedOutputStream(OutputStream out, int bufferSize) {
        // A null stream or a negative size leads to a helper call followed by throw null, so
        // construction cannot complete in either case.
        if (out == null) {
            Logger3.throwNullArgument("out");
            throw null;
        } else {
            this.out = out;
            if (bufferSize < 0) {
                Check.throwIllegalArgument("bufferSize must be >= 0");
                throw null;
            } else {
                // Sizes below 20 are raised to 20; for example, bufferSize 0 gives a 20-byte
                // buffer.
                int bufferOffset = Math.max(bufferSize, 20);
                this.buffer = new byte[bufferOffset];
                this.limit = this.buffer.length;
            }
        }
    }

    /**
     * Flushes only when fewer than count bytes remain. After a flush the whole buffer is free, so
     * count must not exceed limit; every count passed in this class is at most 20.
     */
    public final void ensureSpace(int count) throws IOException {
        if (this.limit - this.position < count) {
            this.flushBuffer();
        }
    }

    /**
     * Writes only the buffered bytes and empties the buffer; out.flush is not called.
     */
    public final void flushBuffer() throws IOException {
        int bufferOffset = this.position;
        this.out.write(this.buffer, 0, bufferOffset);
        this.position = 0;
    }

    @Override
    public final void write(byte[] array, int off, int len) throws IOException {
        this.writeRawBytes(array, off, len);
    }

    @Override
    public final void writeTag(int field0, int wireType) throws IOException {
        // The tag is the field number shifted left 3 bits, OR the wire type; field 1 with wire
        // type 2 gives 10.
        this.writeUInt32NoTag(field0 << 3 | wireType);
    }

    @Override
    public final void writeInt32(int field0, int value) throws IOException {
        // 20 bytes covers a tag varint of up to 5 bytes plus a 10-byte varint for a negative
        // value.
        this.ensureSpace(20);
        this.writeVarint32Raw(field0 << 3);
        // Negative ints are sign-extended to long, so -1 takes 10 bytes rather than the 5 that
        // writeVarint32Raw would emit.
        if (value >= 0) {
            this.writeVarint32Raw(value);
        } else {
            this.writeVarint64Raw(value);
        }
    }

    @Override
    public final void writeUInt32(int field0, int value) throws IOException {
        this.ensureSpace(20);
        this.writeVarint32Raw(field0 << 3);
        this.writeVarint32Raw(value);
    }

    @Override
    public final void writeFixed32(int field0, int value) throws IOException {
        this.ensureSpace(14);
        // Wire type 5 marks a 4-byte value: up to 5 tag bytes plus 4 fit in the reserved 14.
        this.writeVarint32Raw(field0 << 3 | 5);
        this.writeFixed32Raw(value);
    }

    @Override
    public final void writeUInt64(int field0, long varint64Value) throws IOException {
        this.ensureSpace(20);
        this.writeVarint32Raw(field0 << 3);
        this.writeVarint64Raw(varint64Value);
    }

    @Override
    public final void writeFixed64(int field0, long fixed64Value) throws IOException {
        this.ensureSpace(18);
        // Wire type 1 marks an 8-byte value: up to 5 tag bytes plus 8 fit in 18.
        this.writeVarint32Raw(field0 << 3 | 1);
        this.writeFixed64Raw(fixed64Value);
    }

    @Override
    public final void writeBool(int field0, boolean value) throws IOException {
        // Up to 5 tag bytes plus one byte holding 0 or 1.
        this.ensureSpace(11);
        this.writeVarint32Raw(field0 << 3);
        int bufferOffset = this.position;
        this.buffer[bufferOffset] = (byte) (value ? 1 : 0);
        this.position = bufferOffset + 1;
    }

    @Override
    public final void writeString(int field0, String value) throws IOException {
        // Wire type 2 is length-delimited; writeUInt32NoTag reserves its own space, so no
        // ensureSpace call is needed here.
        this.writeUInt32NoTag(field0 << 3 | 2);
        this.writeStringNoTag(value);
    }

    @Override
    public final void writeBytes(int field0, ByteSequence value) throws IOException {
        this.writeUInt32NoTag(field0 << 3 | 2);
        this.writeBytesNoTag(value);
    }

    @Override
    public final void writeBytesNoTag(ByteSequence value) throws IOException {
        // The size prefix comes first, then the sequence is asked to write its content to this
        // stream.
        this.writeUInt32NoTag(value.size());
        value.writeTo(this);
    }

    @Override
    public final void writeLengthPrefixed(int length, byte[] bytes) throws IOException {
        // Only the first length bytes of the array are written, so length must not exceed
        // bytes.length.
        this.writeUInt32NoTag(length);
        this.writeRawBytes(bytes, 0, length);
    }

    @Override
    public final void writeMessageNoTag(ProtoMessage value) throws IOException {
        // The cast throws ClassCastException for any other ProtoMessage type. The size is computed
        // before the body is written so the prefix can come first.
        ProtoMessageImpl message = (ProtoMessageImpl) value;
        this.writeUInt32NoTag(message.getSerializedSize());
        message.writeTo(this);
    }

    @Override
    public final void writeByte(byte value) throws IOException {
        // Flushes only when the buffer is completely full.
        if (this.position == this.limit) {
            this.flushBuffer();
        }

        int bufferOffset = this.position;
        this.buffer[bufferOffset] = value;
        this.position = bufferOffset + 1;
    }

    @Override
    public final void writeInt32NoTag(int value) throws IOException {
        // Same sign rule as writeInt32: negative values become 10-byte 64-bit varints.
        if (value >= 0) {
            this.writeUInt32NoTag(value);
        } else {
            this.writeUInt64NoTag(value);
        }
    }

    @Override
    public final void writeUInt32NoTag(int value) throws IOException {
        // A 32-bit varint needs at most 5 bytes at 7 bits per byte.
        this.ensureSpace(5);
        this.writeVarint32Raw(value);
    }

    @Override
    public final void writeFixed32NoTag(int value) throws IOException {
        this.ensureSpace(4);
        this.writeFixed32Raw(value);
    }

    @Override
    public final void writeUInt64NoTag(long value) throws IOException {
        // A 64-bit varint needs at most 10 bytes.
        this.ensureSpace(10);
        this.writeVarint64Raw(value);
    }

    @Override
    public final void writeFixed64NoTag(long value) throws IOException {
        this.ensureSpace(8);
        this.writeFixed64Raw(value);
    }

    @Override
    public final void writeStringNoTag(String value) throws IOException {
        // Worst-case UTF-8 size at 3 bytes per char; for example, 10 chars give 30.
        int length = value.length() * 3;
        // Prefix size for that worst case. It is used both for the fit test and to check whether
        // the real length's prefix could differ.
        int requiredSize = CodedOutputBase.computeUInt32Size(length);
        int totalSize = requiredSize + length;
        // If the worst case cannot fit even an empty buffer, the string is encoded into a
        // temporary array first, so the exact length is known before the prefix is written.
        if (totalSize > this.limit) {
            byte[] utf8Bytes = new byte[length];
            int encodedLength = Utf8Encoder.encode(value, utf8Bytes, 0, length);
            this.writeUInt32NoTag(encodedLength);
            this.writeRawBytes(utf8Bytes, 0, encodedLength);
        } else {
            // Flushing here guarantees the worst-case encoding fits from the current position.
            if (totalSize > this.limit - this.position) {
                this.flushBuffer();
            }

            // Prefix size for the char count, the smallest byte length possible. If it equals the
            // worst-case prefix size, every possible byte length in between has that same prefix
            // size.
            int strLengthSize = CodedOutputBase.computeUInt32Size(value.length());
            int savedPosition = this.position;

            try {
                int endPosition;
                // Example: a 50-char string has bounds of 50 and 150 bytes, which need prefixes of
                // 1 and 2 bytes, so it takes the other branch.
                if (strLengthSize == requiredSize) {
                    // Length prefix size is known in advance: encode in place, then fill in the prefix
                    int lengthPrefixPosition = savedPosition + strLengthSize;
                    this.position = lengthPrefixPosition;
                    // The return value is used as the end index in buffer, so the byte count is
                    // the end index minus the text start.
                    endPosition = Utf8Encoder.encode(value, this.buffer, lengthPrefixPosition, this.limit - lengthPrefixPosition);
                    this.position = savedPosition;
                    // Back-fills the prefix into the reserved slot. Its size equals strLengthSize,
                    // so it ends exactly where the text begins.
                    this.writeVarint32Raw(endPosition - savedPosition - strLengthSize);
                    this.position = endPosition;
                } else {
                    // The exact UTF-8 length is counted first, so the prefix and then the text can
                    // be written in order.
                    endPosition = Utf8Encoder.encodedLength(value);
                    this.writeVarint32Raw(endPosition);
                    this.position = Utf8Encoder.encode(value, this.buffer, this.position, endPosition);
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                // Index errors raised during encoding are rethrown wrapped in zzacy.
                throw new zzacy(exception);
            }
        }
    }

    /**
     * Emits 7 bits per byte, lowest group first, with the high bit set on every byte except the
     * last; 300 becomes 0xAC 0x02. The unsigned shift makes negative values end after 10 bytes.
     * Space must already be reserved by the caller.
     */
    public final void writeVarint64Raw(long value) {
        int bufferPosition;
        // Both loops emit the same bytes: one writes through UnsafeBytes.putByte, the other by
        // array indexing.
        if (CodedOutputBase.unsafeAvailable) {
            while (true) {
                int lowBits = (int) value;
                if ((value & -128L) == 0L) {
                    bufferPosition = this.position;
                    this.position = bufferPosition + 1;
                    UnsafeBytes.putByte(this.buffer, bufferPosition, (byte) lowBits);
                    return;
                }

                bufferPosition = this.position;
                this.position = bufferPosition + 1;
                UnsafeBytes.putByte(this.buffer, bufferPosition, (byte) (lowBits | 128));
                value >>>= 7;
            }
        } else {
            while (true) {
                int lowBits = (int) value;
                if ((value & -128L) == 0L) {
                    bufferPosition = this.position;
                    this.position = bufferPosition + 1;
                    this.buffer[bufferPosition] = (byte) lowBits;
                    return;
                }

                bufferPosition = this.position;
                this.position = bufferPosition + 1;
                this.buffer[bufferPosition] = (byte) (lowBits | 128);
                value >>>= 7;
            }
        }
    }

    /**
     * Little-endian order: 0x12345678 becomes 78 56 34 12. The caller must reserve 4 bytes.
     */
    public final void writeFixed32Raw(int value) {
        int bufferOffset = this.position;
        this.buffer[bufferOffset] = (byte) value;
        this.buffer[bufferOffset + 1] = (byte) (value >> 8);
        this.buffer[bufferOffset + 2] = (byte) (value >> 16);
        this.buffer[bufferOffset + 3] = (byte) (value >> 24);
        this.position = bufferOffset + 4;
    }

    /**
     * Same little-endian order over 8 bytes; the caller must reserve them.
     */
    public final void writeFixed64Raw(long value) {
        int bufferOffset = this.position;
        this.buffer[bufferOffset] = (byte) ((int) value);
        this.buffer[bufferOffset + 1] = (byte) ((int) (value >> 8));
        this.buffer[bufferOffset + 2] = (byte) ((int) (value >> 16));
        this.buffer[bufferOffset + 3] = (byte) ((int) (value >> 24));
        this.buffer[bufferOffset + 4] = (byte) ((int) (value >> 32));
        this.buffer[bufferOffset + 5] = (byte) ((int) (value >> 40));
        this.buffer[bufferOffset + 6] = (byte) ((int) (value >> 48));
        this.buffer[bufferOffset + 7] = (byte) ((int) (value >> 56));
        this.position = bufferOffset + 8;
    }

    /**
     * Same 7-bit grouping as writeVarint64Raw but on an int. The unsigned shift makes a negative
     * int end after 5 bytes.
     */
    public final void writeVarint32Raw(int value) {
        int writePosition;
        int bufferPosition;
        if (CodedOutputBase.unsafeAvailable) {
            while ((value & -128) != 0) {
                writePosition = this.position;
                this.position = writePosition + 1;
                UnsafeBytes.putByte(this.buffer, writePosition, (byte) (value & 127 | 128));
                value >>>= 7;
            }

            bufferPosition = this.position;
            this.position = bufferPosition + 1;
            UnsafeBytes.putByte(this.buffer, bufferPosition, (byte) value);
        } else {
            while ((value & -128) != 0) {
                writePosition = this.position;
                this.position = writePosition + 1;
                this.buffer[writePosition] = (byte) (value & 127 | 128);
                value >>>= 7;
            }

            bufferPosition = this.position;
            this.position = bufferPosition + 1;
            this.buffer[bufferPosition] = (byte) value;
        }
    }

    /**
     * Fills the remaining space, flushes, then buffers the rest, or writes it straight to out if
     * it exceeds the buffer. Example: with limit 20 and position 15, a 30-byte write copies 5
     * bytes, flushes the full buffer, and sends the other 25 directly to out.
     */
    public final void writeRawBytes(byte[] bytes, int offset, int length) throws IOException {
        int bufferSpace = this.limit - this.position;
        if (bufferSpace >= length) {
            System.arraycopy(bytes, offset, this.buffer, this.position, length);
            this.position += length;
        } else {
            System.arraycopy(bytes, offset, this.buffer, this.position, bufferSpace);
            int remainingOffset = offset + bufferSpace;
            // Marks the buffer full so flushBuffer writes all limit bytes.
            this.position = this.limit;
            this.flushBuffer();
            int remainingLength = length - bufferSpace;
            if (remainingLength <= this.limit) {
                System.arraycopy(bytes, remainingOffset, this.buffer, 0, remainingLength);
                this.position = remainingLength;
            } else {
                this.out.write(bytes, remainingOffset, remainingLength);
            }
        }
    }
}
