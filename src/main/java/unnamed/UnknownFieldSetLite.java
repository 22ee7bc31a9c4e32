/*
 * Keeps fields as raw wire data in two parallel arrays, tags and objects, of which the first count
 * entries are in use. storeField appends only while validateEnabled is set, growing both arrays
 * together through ensureCapacity; the shared DEFAULT_INSTANCE is empty and cannot be appended to.
 * getSerializedSize computes and caches the encoded size, and writeTo writes each entry by its
 * wire type. equals and hashCode look only at the entries in use.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzgb;

import java.util.Arrays;

public final class UnknownFieldSetLite {
    public static final UnknownFieldSetLite DEFAULT_INSTANCE;
    public int count;
    public Object[] objects;
    public int[] tags;
    public boolean validateEnabled;
    public int memoizedSerializedSize;

    static {
        // With zero-length arrays and validateEnabled false, storeField on this shared instance
        // calls Logger3.throwIfImmutable instead of appending.
        DEFAULT_INSTANCE = new UnknownFieldSetLite(0, new int[0], new Object[0], false);
    }

    public UnknownFieldSetLite(int count, int[] tags, Object[] objects, boolean validateEnabled) {
        // -1 marks the size as not yet computed.
        this.memoizedSerializedSize = -1;
        this.count = count;
        this.tags = tags;
        this.objects = objects;
        this.validateEnabled = validateEnabled;
    }

    public static UnknownFieldSetLite newInstance() {
        // Starts with room for 8 entries and accepts appends.
        return new UnknownFieldSetLite(0, new int[8], new Object[8], true);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && (obj instanceof UnknownFieldSetLite)) {
            UnknownFieldSetLite other = (UnknownFieldSetLite) obj;
            int count = this.count;
            // Spare capacity beyond count is ignored, so sets with equal entries but different
            // array lengths compare equal.
            if (count == other.count) {
                int[] tags = this.tags;
                int[] otherTags = other.tags;
                boolean sameTags;
                int index = 0;
                while (true) {
                    if (index >= count) {
                        sameTags = true;
                        break;
                    } else if (tags[index] != otherTags[index]) {
                        sameTags = false;
                        break;
                    } else {
                        index++;
                    }
                }
                if (!sameTags) {
                    return false;
                }
                Object[] objects = this.objects;
                Object[] otherObjects = other.objects;
                int objectCount = this.count;
                for (int i = 0; i < objectCount; i++) {
                    if (!objects[i].equals(otherObjects[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // With count 0 the result is (527 * 31 + 17) * 31 + 17 = 506991. Tags and values feed
        // separate sums, each seeded with 17.
        int result = (this.count + 527) * 31;
        int[] tags = this.tags;
        int objectsHash = 17;
        int tagsHash = 17;
        for (int i = 0; i < this.count; i++) {
            tagsHash = (tagsHash * 31) + tags[i];
        }
        int combined = (result + tagsHash) * 31;
        Object[] objects = this.objects;
        int count = this.count;
        for (int i = 0; i < count; i++) {
            objectsHash = (objectsHash * 31) + objects[i].hashCode();
        }
        return combined + objectsHash;
    }

    public final int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        // A cached size is returned without walking the entries again.
        if (size != -1) {
            return size;
        }
        int total = 0;
        for (int index = 0; index < this.count; index++) {
            int tag = this.tags[index];
            // A tag packs the field number above three wire-type bits. For example, tag 10 is
            // field 1 with wire type 2, read here as a length-delimited ByteSequence.
            int fieldNumber = tag >>> 3;
            int wireType = tag & 7;
            if (wireType != 0) {
                int fieldSize;
                if (wireType != 1) {
                    if (wireType == 2) {
                        ByteSequence bytes = (ByteSequence) this.objects[index];
                        // Sizing fieldNumber << 3 rather than tag drops only the low three bits,
                        // which never change a varint's byte count.
                        int tagSize = OutputEncoder.varintSize(fieldNumber << 3);
                        int length = bytes.size();
                        total = ProtoHelpers.addLengthDelimitedSize(length, length, tagSize, total);
                        continue;
                    } else if (wireType != 3) {
                        if (wireType == 5) {
                            ((Integer) this.objects[index]).intValue();
                            // Wire type 5 adds 4 fixed bytes after the tag, and type 1 adds 8. The
                            // casts fail with ClassCastException if the stored value has another
                            // type.
                            fieldSize = OutputEncoder.varintSize(fieldNumber << 3) + 4;
                        } else {
                            // Wire types 4, 6 and 7 have no size here and end the computation with
                            // an exception.
                            throw new IllegalStateException(new zzgb());
                        }
                    } else {
                        // a group is framed by a start tag and an end tag
                        int tagSize = OutputEncoder.varintSize(fieldNumber << 3);
                        // The nested set's own size is computed, and cached, recursively.
                        fieldSize = tagSize + tagSize + ((UnknownFieldSetLite) this.objects[index]).getSerializedSize();
                    }
                    total += fieldSize;
                } else {
                    ((Long) this.objects[index]).longValue();
                    fieldSize = OutputEncoder.varintSize(fieldNumber << 3) + 8;
                    total += fieldSize;
                }
            } else {
                long value = ((Long) this.objects[index]).longValue();
                int tagSize = OutputEncoder.varintSize(fieldNumber << 3);
                int valueSize = OutputEncoder.varintSize64(value);
                total += tagSize + valueSize;
            }
        }
        this.memoizedSerializedSize = total;
        return total;
    }

    public final void writeTo(EncoderWriter writer) throws zzfa {
        OutputEncoder output = (OutputEncoder) writer.output;
        if (this.count != 0) {
            for (int index = 0; index < this.count; index++) {
                int tag = this.tags[index];
                Object value = this.objects[index];
                int wireType = tag & 7;
                int fieldNumber = tag >>> 3;
                if (wireType != 0) {
                    if (wireType != 1) {
                        if (wireType != 2) {
                            if (wireType != 3) {
                                if (wireType != 5) {
                                    // An unsupported wire type reports the failure and returns,
                                    // leaving later entries unwritten.
                                    ErrorReport.fail(new zzgb());
                                    return;
                                }
                                output.writeFixed32(fieldNumber, ((Integer) value).intValue());
                            } else {
                                // The start tag, the nested set's entries and the end tag must
                                // come in this order for the group to read back as one field.
                                output.writeTag(fieldNumber, 3);
                                ((UnknownFieldSetLite) value).writeTo(writer);
                                output.writeTag(fieldNumber, 4);
                            }
                        } else {
                            output.writeBytes(fieldNumber, (ByteSequence) value);
                        }
                    } else {
                        output.writeFixed64(fieldNumber, ((Long) value).longValue());
                    }
                } else {
                    // Wire type 0 values are written as unsigned 64-bit varints from the stored
                    // Long.
                    output.writeUInt64(fieldNumber, ((Long) value).longValue());
                }
            }
        }
    }

    public final void storeField(int tag, Object value) {
        // When appends are allowed, the arrays are grown if full, the tag and value are placed at
        // index count, and count then rises by one.
        if (this.validateEnabled) {
            ensureCapacity(this.count + 1);
            int[] tags = this.tags;
            int count = this.count;
            tags[count] = tag;
            this.objects[count] = value;
            this.count = count + 1;
            return;
        }
        Logger3.throwIfImmutable();
    }

    public final void ensureCapacity(int minCapacity) {
        int[] tags = this.tags;
        // Grows to the larger of minCapacity and count plus half of count, but to at least 8. For
        // example, count 8 asking for 9 gets 12, and count 1 asking for 2 gets 8.
        if (minCapacity > tags.length) {
            int count = this.count;
            int half = count / 2;
            int grown = count + half;
            if (grown >= minCapacity) {
                minCapacity = grown;
            }
            if (minCapacity < 8) {
                minCapacity = 8;
            }
            // Both arrays are resized to one length, so a tag and its value always share an index.
            this.tags = Arrays.copyOf(tags, minCapacity);
            this.objects = Arrays.copyOf(this.objects, minCapacity);
        }
    }
}
