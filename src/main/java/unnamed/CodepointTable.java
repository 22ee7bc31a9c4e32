/*
 * Reads one entry of a FlatBuffers-style table held in a shared ByteSource: the entry at index
 * inside a vector field of the root, whose own fields include an id and a vector of int
 * codepoints. acquireBuffer re-points a single per-thread TableRef at that entry on every call, so
 * reads on one thread share that cursor and each read re-acquires it first.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class CodepointTable {
    public static final ThreadLocal cache = new ThreadLocal();
    public final int index;
    public final ByteSource table;
    public volatile int lazyState;

    public CodepointTable(ByteSource table, int i) {
        this.table = table;
        this.index = i;
    }

    public final int getCodepoint(int i) {
        TableCursor cursor = acquireBuffer();
        // Field slot 16 holds the codepoints vector; an offset of 0 means the field is absent, and
        // then every index returns 0.
        int offset = cursor.fieldOffset(16);
        if (offset != 0) {
            ByteBuffer byteBuffer = (ByteBuffer) cursor.target;
            int vectorRef = offset + cursor.position;
            // vector data starts after its length prefix
            return byteBuffer.getInt((i * 4) + (byteBuffer.getInt(vectorRef) + vectorRef + 4));
        }
        return 0;
    }

    /**
     * Slot 6 of the root holds a vector of entry offsets; the entry's offset is read at index*4
     * past the vector's length word and added to its own position to give the entry's start. If
     * slot 6 is absent, the ref keeps whatever it pointed at before.
     */
    public final TableRef acquireBuffer() {
        ThreadLocal threadLocal = cache;
        TableRef ref = (TableRef) threadLocal.get();
        if (ref == null) {
            ref = new TableRef();
            threadLocal.set(ref);
        }
        TableHolder holder = (TableHolder) this.table.root;
        int offset = holder.fieldOffset(6);
        if (offset != 0) {
            int i = offset + holder.position;
            int i2 = ((ByteBuffer) holder.target).getInt(i) + i + 4;
            int i3 = (this.index * 4) + i2;
            int i4 = ((ByteBuffer) holder.target).getInt(i3) + i3;
            ByteBuffer byteBuffer = (ByteBuffer) holder.target;
            ref.target = byteBuffer;
            if (byteBuffer != null) {
                ref.position = i4;
                // A table starts with a signed offset back to its vtable; the vtable's first short
                // is its size, which is stored in count.
                int i5 = i4 - byteBuffer.getInt(i4);
                ref.marker = i5;
                ref.count = ((ByteBuffer) ref.target).getShort(i5);
            } else {
                ref.position = 0;
                ref.marker = 0;
                ref.count = 0;
            }
        }
        return ref;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", id:");
        TableCursor cursor = acquireBuffer();
        int offset = cursor.fieldOffset(4);
        // Slot 4 holds the id, printed in hex, or 0 when the field is absent.
        sb.append(Integer.toHexString(offset != 0 ? ((ByteBuffer) cursor.target).getInt(offset + cursor.position) : 0));
        sb.append(", codepoints:");
        TableCursor cursor2 = acquireBuffer();
        int offset2 = cursor2.fieldOffset(16);
        int i = 0;
        // The vector's length word gives the number of codepoints; with no vector, i stays 0 and
        // no codepoints are printed.
        if (offset2 != 0) {
            int i2 = offset2 + cursor2.position;
            int i3 = ((ByteBuffer) cursor2.target).getInt(i2) + i2;
            i = ((ByteBuffer) cursor2.target).getInt(i3);
        }
        for (int i4 = 0; i4 < i; i4++) {
            sb.append(Integer.toHexString(getCodepoint(i4)));
            sb.append(" ");
        }
        return sb.toString();
    }
}
