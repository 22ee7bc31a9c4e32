/*
 * Lite protobuf message with two repeated message fields, items and details, plus a bitField and
 * scalar fields. A single default instance is created and registered at class load. q(int) answers
 * framework requests against that instance, and both setters copy a shared immutable list into a
 * mutable one before writing.
 */
package unnamed;

import java.util.List;

public final class ProtoMessageList extends ProtoBase {
    private static final ProtoMessageList DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER = null;
    private int bitField;
    private boolean flagOne;
    private boolean flagTwo;
    private int itemCount;
    private MessageList items = ObjectArrayList2.EMPTY_LIST;
    private MessageList details = ObjectArrayList2.EMPTY_LIST;

    static {
        ProtoMessageList instance = new ProtoMessageList();
        DEFAULT_INSTANCE = instance;
        ProtoBase.registerDefault(ProtoMessageList.class, instance);
    }

    /**
     * Copy-on-write: the initial EMPTY_LIST, or any list not flagged mutable, is replaced by a
     * mutable copy that is stored back in details, so the shared list is never modified.
     */
    public final void setDetail(int i, DetailMessage detail) {
        MessageList list = this.details;
        if (!((MutableList) list).mutable) {
            list = ListUtils.mutableCopy(list);
            this.details = list;
        }
        list.set(i, detail);
    }

    @Override
    public final Object q(int i) {
        int method = i - 1;
        if (method != 0) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        if (method == 5) {
                            return DEFAULT_INSTANCE;
                        }
                        if (method != 6) {
                            throw null;
                        }
                        // Double-checked locking on the class creates the parser only once; the
                        // volatile field makes the published parser visible to other threads.
                        MessageParser messageParser = PARSER;
                        if (messageParser == null) {
                            synchronized (ProtoMessageList.class) {
                                messageParser = PARSER;
                                if (messageParser == null) {
                                    messageParser = new LazyParser(DEFAULT_INSTANCE);
                                    PARSER = messageParser;
                                }
                            }
                        }
                        return messageParser;
                    }
                    return new ProtoMessageListBuilder(DEFAULT_INSTANCE);
                }
                return new ProtoMessageList();
            }
            Object[] objects = {"", "", "", ItemMessage.class, "", DetailMessage.class, "", ""};
            return new vx2(DEFAULT_INSTANCE, "", objects);
        }
        return (byte) 1;
    }

    public final boolean hasFlagOne() {
        // Presence is read from bit 0 of bitField, not from the flagOne value itself.
        return (this.bitField & 1) != 0;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final List getItemsList() {
        return this.items;
    }

    public final int getItemsCount() {
        return this.items.size();
    }

    public final ItemMessage getItem(int i) {
        return (ItemMessage) this.items.get(i);
    }

    public final MessageList getDetailsList() {
        return this.details;
    }

    public final int getDetailsCount() {
        return this.details.size();
    }

    public final DetailMessage getDetail(int i) {
        return (DetailMessage) this.details.get(i);
    }

    public final void setItem(int i, ItemMessage item) {
        MessageList list = this.items;
        if (!((MutableList) list).mutable) {
            list = ListUtils.mutableCopy(list);
            this.items = list;
        }
        list.set(i, item);
    }
}
