/*
 * Protobuf-style message holding a name, timing values, a revision, a count and a list of
 * ProtoRecord items. Each scalar's presence is tracked by one bit in bitField0: setters set the
 * bit and store the value, and has methods test it. The items list starts as the shared empty list
 * and is copied to a mutable list on first change.
 */
package unnamed;

import java.util.List;

public final class SettingsMessage5 extends ProtoBase {
    /**
     * Presence bits: 1 name, 2 startTime, 4 endTime, 8 revision, 16 interval, 32 deadline, 64
     * count.
     */
    private int bitField0;
    private long startTime;
    private long endTime;
    private int revision;
    private long interval;
    private long deadline;
    private long count;
    private ProtoList items = ProtoArrayList.EMPTY;
    private String name = "";
    private static final SettingsMessage5 DEFAULT_INSTANCE = new SettingsMessage5();
    /**
     * Built lazily in dynamicMethod; it is volatile so the double-checked locking there publishes
     * a fully built parser.
     */
    private static volatile MessageParser PARSER;

    public SettingsMessage5() {
    }

    static {
        // Registering the default instance when the class loads lets the runtime find it by class.
        ProtoBase.registerDefaultInstance(SettingsMessage5.class, DEFAULT_INSTANCE);
    }

    public static SettingsBuilder newBuilder() {
        return ((SettingsBuilder) DEFAULT_INSTANCE.createBuilder());
    }

    public final long getEndTime() {
        return endTime;
    }

    public final boolean hasRevision() {
        final int bits = bitField0;
        return (bits & 8) != 0;
    }

    public final int getRevision() {
        return revision;
    }

    public final boolean hasDeadline() {
        final int bits = bitField0;
        return (bits & 32) != 0;
    }

    public final long getDeadline() {
        return deadline;
    }

    public final boolean hasCount() {
        final int bits = bitField0;
        return (bits & 64) != 0;
    }

    public final long getCount() {
        return count;
    }

    public final void setItem(int index, ProtoRecord item) {
        // Copy-on-write: each list mutator calls ensureItemsMutable first, so the shared empty
        // list is never changed.
        ensureItemsMutable();
        items.set(index, item);
    }

    public final void addItem(ProtoRecord item) {
        // The getClass call acts as a null check, so a null item throws before the list is
        // touched.
        item.getClass();
        ensureItemsMutable();
        items.add(item);
    }

    public final void addAllItems(Iterable<? extends ProtoRecord> values) {
        ensureItemsMutable();
        ProtoCollections.appendAll(values, items);
    }

    public final void clearItems() {
        // Clearing goes back to the shared empty list instead of emptying in place; the next
        // mutation copies again.
        items = ProtoArrayList.EMPTY;
    }

    public final void removeItem(int index) {
        ensureItemsMutable();
        items.remove(index);
    }

    public final void setName(String value) {
        value.getClass();
        bitField0 |= 1;
        name = value;
    }

    public final void setStartTime(long value) {
        bitField0 |= 2;
        startTime = value;
    }

    public final void setEndTime(long value) {
        bitField0 |= 4;
        endTime = value;
    }

    public final void setInterval(long value) {
        bitField0 |= 16;
        interval = value;
    }

    public final void setDeadline(long value) {
        bitField0 |= 32;
        deadline = value;
    }

    @Override
    public final Object dynamicMethod(int value) {
        // Request numbers are shifted down by one: 1 returns byte 1, 3 the field layout, 4 a new
        // message, 5 a builder, 6 the default instance and 7 the parser.
        switch (value - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                Object[] fieldInfo = new Object[]{"", "", ProtoRecord.class, "", "", "", "", "", "", ""};
                return new RawMessage(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new SettingsMessage5();
            case 4:
                return new SettingsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser parser = SettingsMessage5.PARSER;
                if (parser == null) {
                    // The second check under the class lock stops two threads from each building a
                    // parser.
                    synchronized (SettingsMessage5.class) {
                        parser = SettingsMessage5.PARSER;
                        if (parser == null) {
                            parser = new LazyParser(SettingsMessage5.DEFAULT_INSTANCE);
                            SettingsMessage5.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final void setCount(long value) {
        bitField0 |= 64;
        count = value;
    }

    public final void ensureItemsMutable() {
        ProtoList current = items;
        // Only an immutable list is replaced, so the copy happens at most once until the next
        // clear.
        boolean isMutable = ((ProtoListBase) current).mutable;
        if (!isMutable) {
            items = ProtoUtil.mutableCopyOf(current);
        }
    }

    public final List getItemsList() {
        return items;
    }

    public final int getItemsCount() {
        return items.size();
    }

    public final ProtoRecord getItem(int index) {
        return (ProtoRecord)items.get(index);
    }

    public final String getName() {
        return name;
    }

    public final boolean hasStartTime() {
        final int bits = bitField0;
        return (bits & 2) != 0;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final boolean hasEndTime() {
        final int bits = bitField0;
        return (bits & 4) != 0;
    }
}
