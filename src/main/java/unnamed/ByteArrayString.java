/*
 * Byte sequence backed by one whole byte array. Indexed reads go straight to the array, hashing
 * and writing cover its bytes, and substring returns an array slice or the shared empty sequence.
 * equalsTo compares directly with another array string or a slice, and otherwise lets the other
 * sequence compare itself with this one.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzfa;

import java.util.Arrays;

public final class ByteArrayString extends ByteSequence {
    public final byte[] bytes;

    public ByteArrayString(byte[] bytes) {
        // getClass() throws NullPointerException for a null array; the array is stored without
        // copying, so later writes to it show through.
        bytes.getClass();
        this.bytes = bytes;
    }

    @Override
    public final byte internalByteAt(int i) {
        return this.bytes[i];
    }

    @Override
    public final byte byteAt(int i) {
        return this.bytes[i];
    }

    @Override
    public final int partialHash(int h, int size) {
        // Delegates to ByteHashing with start offset 0, continuing from the running hash h over
        // size bytes.
        return ByteHashing.partialHash(h, 0, size, this.bytes);
    }

    @Override
    public final int size() {
        return this.bytes.length;
    }

    @Override
    public final ByteSequence substring(int beginIndex, int endIndex) {
        // Slices always start at offset 0; beginIndex is not used.
        int i = ByteSequence.checkRange(0, endIndex, this.bytes.length);
        if (i == 0) return ByteSequence.EMPTY;
        return new ByteArraySlice(this.bytes, 0, i);
    }

    @Override
    public final void writeTo(ByteOutput outputStream) throws zzfa {
        byte[] bArr = this.bytes;
        outputStream.write(bArr, 0, bArr.length);
    }

    @Override
    public final boolean equalsTo(ByteSequence other) {
        // Two array strings are equal exactly when their arrays hold the same bytes.
        if (other instanceof ByteArrayString) {
            return Arrays.equals(this.bytes, ((ByteArrayString) other).bytes);
        }
        if (other instanceof ByteArraySlice) {
            ByteArraySlice slice = (ByteArraySlice) other;
            int i = slice.length;
            int size = this.bytes.length;
            // Against a slice, this array's bytes are compared with the slice's first size bytes
            // starting at its offset; if this array is longer than the slice, tooLarge is called
            // and false is returned.
            if (size <= i) {
                if (size <= i) {
                    if (other instanceof ByteArrayString) {
                        return ByteSequence.rangeEquals(0, 0, size, this.bytes, ((ByteArrayString) other).bytes);
                    }
                    if (other instanceof ByteArraySlice) {
                        return ByteSequence.rangeEquals(0, slice.offset, size, this.bytes, slice.bytes);
                    }
                    return other.substring(0, size).equals(this.substring(0, size));
                }
                Errors.illegalArgument(TextJoiner.join(size, i, "Ran off end of other: 0, ", ", "));
                return false;
            }
            SizeErrors.tooLarge(size);
            return false;
        }
        // Any other sequence type gets the comparison handed over, with this as the argument.
        return other.equalsTo(this);
    }
}
