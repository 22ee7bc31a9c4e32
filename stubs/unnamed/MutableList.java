package unnamed;

import java.util.AbstractList;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage, ObjectArrayList2 and by 2 library files that nothing calls; members as their callers use them.
public class MutableList extends AbstractList implements MessageList, CopyableList {
    public boolean isMutable;

    public MutableList() {
    }

    public MutableList(boolean p0) {
    }

    public void add(ItemMessage p0) {
    }

    public void checkMutable() {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
    }

    public Object get(int p0) {
        return null;
    }

    public void set(int p0, ItemMessage p1) {
    }

    public int size() {
        return 0;
    }

    public CopyableList slice(int p0) {
        return null;
    }
}
