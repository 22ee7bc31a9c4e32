/*
 * Holds a protobuf-lite style message. Presence of some scalar and nested fields is tracked by
 * bits in bitField. Repeated fields start as shared empty lists. Unset nested messages read as
 * their default instances. One DEFAULT_INSTANCE is created and registered at class load. Builders,
 * the field layout and the parser are all obtained through dynamicMethod by operation code.
 */
package unnamed;

import java.util.List;

public final class ConfigMessage4 extends ProtoBase {
    /**
     * The has methods here read these presence bits: 0x1 timestamp, 0x2 name, 0x80 headerInfo and
     * 0x200 extraInfo.
     */
    private int bitField;
    private long timestamp;
    private String name = "";
    private ProtoList itemsA = ObjectArrayList2.EMPTY_LIST;
    /**
     * itemsB, itemsC, itemsD and itemsE start as the very same empty list object as itemsA. None
     * of them may be changed in place until it has been copied, as setItemsB does.
     */
    private ProtoList itemsB = itemsA;
    private ProtoList itemsC = itemsA;
    private String label = "";
    private ProtoList itemsD = itemsA;
    private ProtoList itemsE = itemsA;
    private String tag = "";
    private int count;
    private MetaMessage meta;
    private SettingsListMessage headerInfo;
    private boolean enabled;
    private ProtoMessage6 stats;
    private DetailMessage detailInfo;
    private String note = "";
    private ResourceRecord extraInfo;
    private IntProtoList entries = IntArrayList2.EMPTY_LIST;

    private static final ConfigMessage4 DEFAULT_INSTANCE;
    static {
        ConfigMessage4 defaultInstance = new ConfigMessage4();
        DEFAULT_INSTANCE = defaultInstance;
        // Registers the instance under its class once it exists, so the base class can find the
        // default by class.
        registerDefaultInstance(ConfigMessage4.class, defaultInstance);
    }

    public static ConfigMessage4Builder newBuilder() {
        return (ConfigMessage4Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ConfigMessage4 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean hasTimestamp() {
        return (bitField & 0x1) != 0;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final boolean hasName() {
        return (bitField & 0x2) != 0;
    }

    public final String getName() {
        return name;
    }

    public final ProtoList getItemsAList() {
        return itemsA;
    }

    public final int getItemsBCount() {
        return itemsB.size();
    }

    public final EntryMessage getItemsB(int index) {
        return (EntryMessage) itemsB.get(index);
    }

    public final List getItemsCList() {
        return itemsC;
    }

    public final ProtoList getItemsDList() {
        return itemsD;
    }

    public final int getItemsDCount() {
        return itemsD.size();
    }

    public final ProtoList getItemsEList() {
        return itemsE;
    }

    public final String getTag() {
        return tag;
    }

    public final boolean hasHeaderInfo() {
        return (bitField & 0x80) != 0;
    }

    public final SettingsListMessage getHeaderInfo() {
        // When headerInfo is unset, this returns the default instance instead of null. Use
        // hasHeaderInfo to tell that apart from a real value.
        return headerInfo == null ? SettingsListMessage.getDefaultInstance() : headerInfo;
    }

    public final boolean hasExtraInfo() {
        return (bitField & 0x200) != 0;
    }

    public final ResourceRecord getExtraInfo() {
        // Works like getHeaderInfo: it falls back to ResourceRecord's default instance when unset.
        return extraInfo == null ? ResourceRecord.getDefaultInstance() : extraInfo;
    }

    public final IntProtoList getEntriesList() {
        return entries;
    }

    public final void setItemsB(int index, EntryMessage value) {
        ProtoList items = itemsB;
        // copy the shared list before the first modification
        if (!((BaseProtoList) items).mutable) {
            // After the copy, mutable is expected to hold, so later calls write into this same
            // list without copying again.
            items = ProtoLists.mutableCopy(items);
            itemsB = items;
        }
        items.set(index, value);
    }

    public final void clearItemsC() {
        // Assigns a new list instead of emptying the old one, so a list returned earlier by
        // getItemsCList keeps its contents.
        itemsC = ObjectArrayList2.EMPTY_LIST;
    }

    public final void clearItemsD() {
        itemsD = ObjectArrayList2.EMPTY_LIST;
    }

    @Override
    public final Object dynamicMethod(int operation) {
        // Operation codes are 1 for the byte 1, 3 for the field layout, 4 for a new empty message,
        // 5 for a builder on the default, 6 for the default itself and 7 for the shared parser.
        // Any other code throws a NullPointerException through throw null.
        switch (operation) {
            case 1: return (byte) 1;
            case 3: {
                // This object table is passed together with the layout string into MessageLayout,
                // in this order.
                Object[] objects = new Object[]{
                        "", "", "", "", "", ItemMessage.class, "", EntryMessage.class, "",
                        ProtoDataMessage.class, "", "", "", ProtoConfigMessage.class, "",
                        ProtoMessageList.class, "", "", "", "", "", "", "", ""};
                return new MessageLayout(DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 4: return new ConfigMessage4();
            case 5: return new ConfigMessage4Builder(DEFAULT_INSTANCE);
            case 6: return DEFAULT_INSTANCE;
            case 7: {
                // Double-checked locking. The volatile read skips the lock once a parser exists,
                // and the second read inside the lock ensures only one LazyParser is ever stored,
                // even when threads race.
                MessageParser parser = DEFAULT_PARSER;
                if (parser == null) {
                    synchronized (ConfigMessage4.class) {
                        parser = DEFAULT_PARSER;
                        if (parser == null) {
                            parser = new LazyParser(DEFAULT_INSTANCE);
                            DEFAULT_PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default: throw null;
        }
    }

    /**
     * Declared volatile so other threads see a parser stored by one thread fully built.
     */
    private static volatile MessageParser DEFAULT_PARSER;
}
