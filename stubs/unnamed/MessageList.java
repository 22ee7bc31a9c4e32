package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class MessageList extends ArrayList {
    public void add(ItemMessage p0) {
    }

    public Object get(int p0) {
        return null;
    }

    public void set(int p0, ItemMessage p1) {
    }

    public int size() {
        return 0;
    }
}
