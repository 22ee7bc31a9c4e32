/*
 * A protobuf-style message with an optional int version and a list of longs. The presence of the
 * version is tracked in bit 0 of bitField0. dispatch answers the runtime's numbered requests with
 * the schema info, a new message, a builder, the shared default instance or a lazily made parser.
 * Items start as the shared empty list and are copied to a mutable list before the first append.
 */
package unnamed;

import java.util.List;

public final class VersionedItemList extends ProtoBase {
    private int bitField0;
    private int version;
    private yw2 items;

    public VersionedItemList() {
        // Every new message shares dx2.EMPTY until addAllItems swaps in a mutable copy.
        this.items = dx2.EMPTY;
    }

    public int getVersion() {
        return this.version;
    }

    public static Builder newBuilder() {
        return (Builder) (VersionedItemList.DEFAULT_INSTANCE.createBuilder());
    }

    static {
        // The default instance is built and registered when the class loads. newBuilder and
        // dispatch both read it.
        ProtoBase.registerDefault(VersionedItemList.class, DEFAULT_INSTANCE = new VersionedItemList());
    }

    @Override
    public final Object dispatch(final int method) {
        // Request numbers are shifted down by one. 1 gives the initialized byte, 3 the schema, 4 a
        // new message, 5 a builder, 6 the default instance and 7 the parser. 2 and any other
        // number throw.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new MessageSchemaInfo(VersionedItemList.DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            }
            case 3: {
                return new VersionedItemList();
            }
            case 4: {
                return new Builder(VersionedItemList.DEFAULT_INSTANCE);
            }
            case 5: {
                return VersionedItemList.DEFAULT_INSTANCE;
            }
            case 6: {
                MessageParser defaultInstanceBasedParser = VersionedItemList.PARSER;
                // Double-checked locking on the volatile PARSER keeps racing threads from creating
                // more than one LazyParser.
                if (defaultInstanceBasedParser == null) {
                    synchronized (VersionedItemList.class) {
                        defaultInstanceBasedParser = VersionedItemList.PARSER;
                        if (defaultInstanceBasedParser == null) {
                            defaultInstanceBasedParser = new LazyParser(VersionedItemList.DEFAULT_INSTANCE);
                            VersionedItemList.PARSER = defaultInstanceBasedParser;
                        }
                    }
                }
                return defaultInstanceBasedParser;
            }
            default: {
                throw null;
            }
        }
    }

    public boolean hasVersion() {
        // Bit 0 is set only by setVersion, so a version of 0 still counts as present once set.
        return (this.bitField0 & 0x1) != 0x0;
    }

    public List getItems() {
        return this.items;
    }

    public int getItemsCount() {
        return this.items.size();
    }

    public long getItem(final int index) {
        // Assumes the list is a dx2 and reads a primitive long at the index.
        return ((dx2) this.items).longAt(index);
    }

    public void setVersion(final int value) {
        this.bitField0 |= 0x1;
        this.version = value;
    }

    public void addAllItems(final List values) {
        yw2 items = this.items;
        // Replace an immutable list by a mutable copy with twice the size
        if (!((ProtoListBase) items).isMutable) {
            int size = items.size();
            // An immutable list of 3 items becomes a copy with capacity 6, and an empty list gets
            // capacity 0.
            items = ((dx2) items).copyWithCapacity(size + size);
            this.items = items;
        }
        // Appends the values to the list, which is mutable by this point.
        MessageSupport.addAll(values, items);
    }

    private static final VersionedItemList DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;
}
