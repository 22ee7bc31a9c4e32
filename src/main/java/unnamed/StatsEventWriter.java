/*
 * Builds and logs statsd atoms through the Android StatsEvent builder, one static method per atom
 * id. Each method sets the atom id, writes its values in a fixed order, asks the builder for a
 * pooled buffer, builds the event and hands it to StatsLog.write in the same call, so nothing is
 * kept between calls. The position of each write decides which atom field it fills, and constants
 * are written into slots that callers do not supply.
 */
package unnamed;

import android.util.StatsEvent;
import android.util.StatsLog;

public abstract class StatsEventWriter {

    /**
     * Logs atom 215001 with five int fields, field1 through field5 in that order.
     */
    public static void writeFourIntAtom(int field1, int field2, int field3, int field4, int field5) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(215001);
        builder.writeInt(field1);
        // addBooleanAnnotation tags the field written just before it, so this marks field1; moving
        // the line would tag a different field, or the atom itself if placed before any write.
        builder.addBooleanAnnotation((byte) 1, true);
        builder.writeInt(field2);
        builder.writeInt(field3);
        builder.writeInt(field4);
        builder.writeInt(field5);
        // The pooled buffer is requested before build(), and StatsLog.write then sends the built
        // event.
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }

    /**
     * Logs atom 215000 as int, int, long, boolean, boolean, with the annotation again tagging the
     * first int.
     */
    public static void writeIntLongBoolAtom(int field1, int field2, long field3, boolean field4, boolean field5) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(215000);
        builder.writeInt(field1);
        builder.addBooleanAnnotation((byte) 1, true);
        builder.writeInt(field2);
        builder.writeLong(field3);
        builder.writeBoolean(field4);
        builder.writeBoolean(field5);
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }

    /**
     * Logs atom 764 with ten fields: a long, two caller ints, two fixed ints, two long arrays, a
     * string and two more ints.
     */
    public static void writeLongArrayAtom(long field1, int field2, int field3, long[] longs1, long[] longs2, String str, int field9, int field10) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(764);
        builder.writeLong(field1);
        builder.writeInt(field2);
        builder.writeInt(field3);
        // The fourth and fifth fields are always -1 and 0 whatever the caller passes, so the
        // arrays still land in the sixth and seventh slots.
        builder.writeInt(-1);
        builder.writeInt(0);
        builder.writeLongArray(longs1);
        builder.writeLongArray(longs2);
        builder.writeString(str);
        builder.writeInt(field9);
        builder.writeInt(field10);
        // Written after every field, so the annotation tags the last one, field10, rather than the
        // first as in the 2150xx atoms.
        builder.addBooleanAnnotation((byte) 1, true);
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }

    /**
     * Logs atom 762 as one long followed by thirteen ints, field2 to field14, fourteen fields in
     * all.
     */
    public static void writeFourteenIntAtom(long total_heap_size, int field2, int field3, int field4, int field5, int field6, int field7, int field8, int field9, int field10, int field11, int field12, int field13, int field14) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(762);
        builder.writeLong(total_heap_size);
        builder.writeInt(field2);
        builder.writeInt(field3);
        builder.writeInt(field4);
        builder.writeInt(field5);
        builder.writeInt(field6);
        builder.writeInt(field7);
        builder.writeInt(field8);
        builder.writeInt(field9);
        builder.writeInt(field10);
        builder.writeInt(field11);
        builder.writeInt(field12);
        builder.writeInt(field13);
        builder.writeInt(field14);
        // Coming last, this annotation tags field14.
        builder.addBooleanAnnotation((byte) 1, true);
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }

    /**
     * Logs atom 703 with 37 fields: the 36 parameters in order plus one fixed slot, ending with
     * big_number and reason, which the trailing annotation tags.
     */
    public static void writeLargeAtom703(long timestamp_millis, int field2, int field3, int field4, int field5, int field6, boolean field7, boolean field8, int field9, boolean field10, boolean field11, boolean field12, String str, int field15, int field16, int field17, int field18, int field19, int field20, int field21, int field22, int field23, int field24, int field25, int field26, int field27, int field28, int field29, int field30, int field31, int field32, int field33, int field34, int field35, long big_number, int reason) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(703);
        builder.writeLong(timestamp_millis);
        builder.writeInt(field2);
        builder.writeInt(field3);
        builder.writeInt(field4);
        builder.writeInt(field5);
        builder.writeInt(field6);
        builder.writeBoolean(field7);
        builder.writeBoolean(field8);
        builder.writeInt(field9);
        builder.writeBoolean(field10);
        builder.writeBoolean(field11);
        builder.writeBoolean(field12);
        // Slot thirteen is always 0, which keeps str in the fourteenth position and field15 in the
        // fifteenth.
        builder.writeInt(0);
        builder.writeString(str);
        builder.writeInt(field15);
        builder.writeInt(field16);
        builder.writeInt(field17);
        builder.writeInt(field18);
        builder.writeInt(field19);
        builder.writeInt(field20);
        builder.writeInt(field21);
        builder.writeInt(field22);
        builder.writeInt(field23);
        builder.writeInt(field24);
        builder.writeInt(field25);
        builder.writeInt(field26);
        builder.writeInt(field27);
        builder.writeInt(field28);
        builder.writeInt(field29);
        builder.writeInt(field30);
        builder.writeInt(field31);
        builder.writeInt(field32);
        builder.writeInt(field33);
        builder.writeInt(field34);
        builder.writeInt(field35);
        builder.writeLong(big_number);
        builder.writeInt(reason);
        builder.addBooleanAnnotation((byte) 1, true);
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }

    /**
     * Logs atom 704 with 39 fields; caller values fill most slots while constants fill the rest,
     * so each parameter sits at the position its name gives, for example big_num_1 at 7 and str at
     * 27.
     */
    public static void writeLargeAtom704(long timestamp_millis, int field2, int field3, int field4, int field5, int field6, long big_num_1, int field8, int field9, int field12, int field13, int field14, int field17, int field18, int field19, int field20, int field21, int field24, int field25, int field26, String str, int field28, long big_num_2, long big_num_3, long big_num_4, long big_num_5, int field38, int field39) {
        StatsEvent.Builder builder = StatsEvent.newBuilder();
        builder.setAtomId(704);
        builder.writeLong(timestamp_millis);
        builder.writeInt(field2);
        builder.writeInt(field3);
        builder.writeInt(field4);
        builder.writeInt(field5);
        builder.writeInt(field6);
        builder.writeLong(big_num_1);
        builder.writeInt(field8);
        builder.writeInt(field9);
        // Slots ten and eleven are always false, and fifteen and sixteen always -1, so field12
        // lands at position 12 and field17 at 17.
        builder.writeBoolean(false);
        builder.writeBoolean(false);
        builder.writeInt(field12);
        builder.writeInt(field13);
        builder.writeInt(field14);
        builder.writeLong(-1L);
        builder.writeLong(-1L);
        builder.writeInt(field17);
        builder.writeInt(field18);
        builder.writeInt(field19);
        builder.writeInt(field20);
        builder.writeInt(field21);
        // Placed between writes, this annotation tags field21, the last field written before it;
        // the two zeros after it fill slots 22 and 23.
        builder.addBooleanAnnotation((byte) 1, true);
        builder.writeInt(0);
        builder.writeInt(0);
        builder.writeInt(field24);
        builder.writeInt(field25);
        builder.writeInt(field26);
        builder.writeString(str);
        builder.writeInt(field28);
        builder.writeLong(big_num_2);
        builder.writeLong(big_num_3);
        builder.writeLong(big_num_4);
        builder.writeLong(big_num_5);
        // Slots 33 through 37 are always -1, leaving field38 and field39 at positions 38 and 39.
        builder.writeLong(-1L);
        builder.writeLong(-1L);
        builder.writeLong(-1L);
        builder.writeLong(-1L);
        builder.writeLong(-1L);
        builder.writeInt(field38);
        builder.writeInt(field39);
        builder.usePooledBuffer();
        StatsLog.write(builder.build());
    }
}
