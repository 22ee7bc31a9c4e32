/*
 * Message holding a repeated list of ItemMessage entries plus name and description strings, with a
 * bit field recording which strings were set. A static default instance, registered with ProtoBase
 * when the class loads, is used to make builders and the parser. dynamicMethod maps an operation
 * code to one of these shared objects or to a new instance. The items list starts as a shared
 * empty list and is replaced by a mutable copy before the first write, so every list mutator calls
 * ensureItemsIsMutable first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ItemsMessage extends ProtoBase {
    private static volatile MessageParser parser;
    private static final ItemsMessage defaultInstance;
    private int bitField0;
    private int extraFlags;
    private MessageList items = ObjectArrayList2.EMPTY_LIST;
    private String name = "";
    private String description = "";

    static {
        ItemsMessage instance = new ItemsMessage();
        defaultInstance = instance;
        ProtoBase.registerDefaultInstance(ItemsMessage.class, instance);
    }

    public static ItemsMessageBuilder newBuilder() {
        return (ItemsMessageBuilder) defaultInstance.createBuilder();
    }

    public static ItemsMessageBuilder newBuilder(ItemsMessage message) {
        ConfigBase builder = defaultInstance.createBuilder();
        // Starts from a builder made from the default instance, then merges in the given message's
        // fields.
        builder.mergeFrom(message);
        return (ItemsMessageBuilder) builder;
    }

    public final void setItem(int i, ItemMessage item) {
        ensureItemsIsMutable();
        this.items.set(i, item);
    }

    public final void addItem(ItemMessage item) {
        ensureItemsIsMutable();
        this.items.add(item);
    }

    public final void addAllItems(ArrayList arrayList) {
        ensureItemsIsMutable();
        ConfigBase.addAll(arrayList, this.items);
    }

    public final void clearItems() {
        // Reassigns the shared empty list instead of clearing in place, so the next add or set
        // copies the list again.
        this.items = ObjectArrayList2.EMPTY_LIST;
    }

    public final void setName(String str) {
        // A null argument throws NullPointerException before the presence bit or the field
        // changes.
        str.getClass();
        // Bit 1 marks name as set and bit 2 marks description; hasName and hasDescription test
        // these bits.
        this.bitField0 |= 1;
        this.name = str;
    }

    public final void setDescription(String str) {
        str.getClass();
        this.bitField0 |= 2;
        this.description = str;
    }

    public final void ensureItemsIsMutable() {
        MessageList current = this.items;
        // The cast assumes the list is a MutableList. A list whose isMutable is false, such as the
        // shared empty list, is replaced by a mutable copy before the caller writes to it.
        if (!((MutableList) current).isMutable) {
            this.items = ListCopies.mutableCopy(current);
        }
    }

    @Override
    public final Object dynamicMethod(int i) {
        // Codes are shifted down by one: code 1 returns 1, code 3 returns the schema, 4 a new
        // empty message, 5 a builder, 6 the default instance and 7 the parser. Code 2 and any
        // other code fall to the default branch.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ItemMessage.class, "", "", "", EnumVerifiers.DEFAULT};
                ItemsMessage instance = defaultInstance;
                return new SchemaInfo(instance, "", objArr);
            case 3:
                return new ItemsMessage();
            case 4:
                return new ItemsMessageBuilder(defaultInstance);
            case 5:
                return defaultInstance;
            case 6:
                // Double-checked locking on the class object creates the parser once; because the
                // field is volatile, a thread that reads a non-null parser skips the lock.
                MessageParser result = parser;
                if (result == null) {
                    synchronized (ItemsMessage.class) {
                        result = parser;
                        if (result == null) {
                            result = new DefaultParser(defaultInstance);
                            parser = result;
                        }
                    }
                }
                return result;
            default:
                throw null;
        }
    }

    public final List getItemsList() {
        return this.items;
    }

    public final int getItemsCount() {
        return this.items.size();
    }

    public final ItemMessage getItems(int i) {
        return (ItemMessage) this.items.get(i);
    }

    public final boolean hasName() {
        return (this.bitField0 & 1) != 0;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean hasDescription() {
        return (this.bitField0 & 2) != 0;
    }

    public final String getDescription() {
        return this.description;
    }
}
