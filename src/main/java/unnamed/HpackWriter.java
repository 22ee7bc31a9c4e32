/*
 * Encodes a list of header entries into sink in HPACK form. Each entry is matched first against
 * the static table and then against the dynamic table. It is sent as a table index, as a literal
 * with a new name, or as a literal with an indexed name. Literals that join the table go through
 * addEntry, which evicts the oldest entries to stay within maxTableSize. The dynamic table fills
 * its array from the end downward, so the newest entry sits at nextEntryIndex + 1 and the oldest
 * in the last slot.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/** Writes HTTP/2 headers to a data stream using HPACK compression. */
public final class HpackWriter {
    public HpackWriter(DataBuffer sink) {
        this.sink = sink;
        this.maxTableSize = 4096;
        this.smallestTableSizeSetting = Integer.MAX_VALUE;
        this.dynamicTable = new HeaderEntry[8];
        // Filling starts at the last slot of the 8-slot array and proceeds downward.
        this.nextEntryIndex = 7;
    }

    public final void writeHeaders(ArrayList headerBlock) {
        // When a size update is pending, a smaller setting seen since the last block is sent
        // before the current maximum. Each is written as a 5-bit-prefix integer with the pattern
        // 001.
        if (this.sizeUpdatePending) {
            int smallestSetting = this.smallestTableSizeSetting;
            if (smallestSetting < this.maxTableSize) {
                writeInt(smallestSetting, 31, 32);
            }
            this.sizeUpdatePending = false;
            this.smallestTableSizeSetting = Integer.MAX_VALUE;
            writeInt(this.maxTableSize, 31, 32);
        }
        int size = headerBlock.size();
        for (int i = 0; i < size; i++) {
            HeaderEntry entry = (HeaderEntry) headerBlock.get(i);
            ByteSequence name = entry.name.normalized();
            ByteSequence value = entry.value;
            int headerIndex = -1;
            int headerNameIndex = -1;
            // NAME_INDEX gives a zero-based position; adding 1 gives the one-based HPACK index.
            Integer staticIndex = (Integer) HpackTable.NAME_INDEX.get(name);
            if (staticIndex != null) {
                int staticIndex2 = staticIndex.intValue();
                headerNameIndex = staticIndex2 + 1;
                // Only one-based indices 2 to 7 are checked for a full match, against that entry
                // and the one after it. Zero-based 1 yields index 2 on the first match or 3 on the
                // second.
                if (2 <= headerNameIndex && headerNameIndex < 8) {
                    HeaderEntry[] staticTable = HpackTable.STATIC_TABLE;
                    if (CharUtils.areEqual(staticTable[staticIndex2].value, value)) {
                        headerIndex = headerNameIndex;
                    } else if (CharUtils.areEqual(staticTable[headerNameIndex].value, value)) {
                        headerIndex = staticIndex2 + 2;
                    }
                }
            }
            if (headerIndex == -1) {
                int j = this.nextEntryIndex + 1;
                int length = this.dynamicTable.length;
                while (true) {
                    if (j >= length) {
                        break;
                    }
                    HeaderEntry tableEntry = this.dynamicTable[j];
                    if (CharUtils.areEqual(tableEntry.name, name)) {
                        if (CharUtils.areEqual(this.dynamicTable[j].value, value)) {
                            // Dynamic indices follow the static table: the newest entry, at
                            // nextEntryIndex + 1, gets STATIC_TABLE.length + 1.
                            headerIndex = HpackTable.STATIC_TABLE.length + (j - this.nextEntryIndex);
                            break;
                        } else if (headerNameIndex == -1) {
                            headerNameIndex = HpackTable.STATIC_TABLE.length + (j - this.nextEntryIndex);
                        }
                    }
                    j++;
                }
            }
            if (headerIndex != -1) {
                // A full match is a single 7-bit-prefix integer with the high bit set.
                writeInt(headerIndex, 127, 128);
            } else if (headerNameIndex == -1) {
                // For an unknown name, byte 0x40 marks a literal with incremental indexing. Both
                // strings follow, and the entry is added to the table.
                this.sink.writeByte(64);
                writeString(name);
                writeString(value);
                addEntry(entry);
            } else {
                // Names with this prefix are written without indexing, except one name.
                ByteSequence prefix = HeaderEntry.UNINDEXED_PREFIX;
                // Names starting with UNINDEXED_PREFIX are sent with a 4-bit prefix and no table
                // entry, unless the name is INDEXED_PREFIXED_NAME. All other names use a 6-bit
                // prefix with pattern 01 and are added to the table.
                if (!name.startsWith(prefix, prefix.size()) || CharUtils.areEqual(HeaderEntry.INDEXED_PREFIXED_NAME, name)) {
                    writeInt(headerNameIndex, 63, 64);
                    writeString(value);
                    addEntry(entry);
                } else {
                    writeInt(headerNameIndex, 15, 0);
                    writeString(value);
                }
            }
        }
    }

    /**
     * Writes value in a prefix of prefixMask bits, ORed with bits. Larger values fill the prefix
     * and continue in 7-bit groups, lowest group first. With prefixMask 31 and bits 0, 1337 gives
     * 31, then 154 and 10 for the remaining 1306.
     */
    public final void writeInt(int value, int prefixMask, int bits) {
        DataBuffer out = this.sink;
        if (value < prefixMask) {
            out.writeByte(bits | value);
            return;
        }
        out.writeByte(bits | prefixMask);
        int value2 = value - prefixMask;
        while (value2 >= 128) {
            out.writeByte((value2 & 127) | 128);
            value2 >>>= 7;
        }
        out.writeByte(value2);
    }

    public final void writeString(ByteSequence data) {
        int[] codes = HuffmanTable.CODES;
        int length = data.size();
        long bitCount = 0;
        for (int i = 0; i < length; i++) {
            int b = data.getByte(i) & 255;
            byte[] emptyBytes = ByteUtil.EMPTY;
            bitCount += (long) HuffmanTable.CODE_LENGTHS[b];
        }
        // Huffman coding is used only when its byte count, with bits rounded up to whole bytes, is
        // strictly less than the raw length.
        if (((int) ((bitCount + 7) >> 3)) < data.size()) {
            DataBuffer data2 = new DataBuffer();
            int[] codes2 = HuffmanTable.CODES;
            int length2 = data.size();
            long buffer = 0;
            int nextBit = 0;
            for (int lastBit = 0; lastBit < length2; lastBit++) {
                int b2 = data.getByte(lastBit) & 255;
                byte[] emptyBytes2 = ByteUtil.EMPTY;
                int code = HuffmanTable.CODES[b2];
                byte codeBitCount = HuffmanTable.CODE_LENGTHS[b2];
                // Codes are shifted into buffer, and whole bytes are taken from its top as soon as
                // 8 or more bits are pending.
                buffer = (buffer << codeBitCount) | ((long) code);
                nextBit += codeBitCount;
                while (nextBit >= 8) {
                    nextBit -= 8;
                    data2.writeByte((int) (buffer >> nextBit));
                }
            }
            if (nextBit > 0) {
                // The last partial byte is padded with 1 bits. With 3 bits pending, they move to
                // the top and the low 5 bits are set.
                data2.writeByte((int) ((buffer << (8 - nextBit)) | (((long) 255) >>> nextBit)));
            }
            ByteSequence bytes = data2.readByteSequence(data2.size);
            // The length prefix has its high bit set for Huffman data, while raw bytes below use a
            // clear high bit.
            writeInt(bytes.size(), 127, 128);
            bytes.writeTo(this.sink, bytes.size());
            return;
        }
        writeInt(data.size(), 127, 0);
        data.writeTo(this.sink, data.size());
    }

    public final DataBuffer sink;
    public boolean sizeUpdatePending;
    public int smallestTableSizeSetting;
    public int maxTableSize;
    public HeaderEntry[] dynamicTable;
    public int nextEntryIndex;
    public int dynamicTableSize;
    public int entryCount;

    public final void addEntry(HeaderEntry entry) {
        int entrySize = entry.hpackSize;
        int maxTableSize = this.maxTableSize;
        // An entry bigger than the whole table empties the table and is not stored.
        if (entrySize > maxTableSize) {
            Arrays.fill(dynamicTable, 0, dynamicTable.length, null);
            this.nextEntryIndex = this.dynamicTable.length - 1;
            this.entryCount = 0;
            this.dynamicTableSize = 0;
            return;
        }
        // Evicts the bytes by which the new entry would overshoot maxTableSize; a zero or negative
        // amount evicts nothing.
        evictEntries(this.dynamicTableSize + entrySize - maxTableSize);
        int i = this.entryCount + 1;
        HeaderEntry[] table = this.dynamicTable;
        // A full array doubles, with the old slots copied into the upper half. A full 8-slot array
        // becomes 16 slots with entries in slots 8 to 15 and nextEntryIndex 7.
        if (i > table.length) {
            HeaderEntry[] grown = new HeaderEntry[table.length * 2];
            System.arraycopy(table, 0, grown, table.length, table.length);
            this.nextEntryIndex = this.dynamicTable.length - 1;
            this.dynamicTable = grown;
        }
        int index = this.nextEntryIndex;
        this.nextEntryIndex = index - 1;
        this.dynamicTable[index] = entry;
        this.entryCount++;
        this.dynamicTableSize += entrySize;
    }

    public final void evictEntries(int bytesToEvict) {
        int i;
        if (bytesToEvict > 0) {
            // Removes entries starting from the last slot, which holds the oldest, until enough
            // bytes are freed. For example, needing 50 bytes when the two oldest entries are 40
            // and 30 removes both.
            int j = this.dynamicTable.length - 1;
            int entriesToEvict = 0;
            while (true) {
                i = this.nextEntryIndex;
                if (j < i || bytesToEvict <= 0) {
                    break;
                }
                HeaderEntry entry = this.dynamicTable[j];
                bytesToEvict -= entry.hpackSize;
                int i2 = this.dynamicTableSize;
                HeaderEntry entry2 = this.dynamicTable[j];
                this.dynamicTableSize = i2 - entry2.hpackSize;
                this.entryCount--;
                entriesToEvict++;
                j--;
            }
            HeaderEntry[] table = this.dynamicTable;
            // The remaining entries shift up by the number removed so they stay packed against the
            // end. The vacated low slots are then nulled, and nextEntryIndex moves up to match.
            System.arraycopy(table, i + 1, table, i + 1 + entriesToEvict, this.entryCount);
            HeaderEntry[] table2 = this.dynamicTable;
            int i3 = this.nextEntryIndex;
            Arrays.fill(table2, i3 + 1, i3 + 1 + entriesToEvict, (Object) null);
            this.nextEntryIndex += entriesToEvict;
        }
    }
}
