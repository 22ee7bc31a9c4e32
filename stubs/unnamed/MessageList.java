package unnamed;

import java.util.List;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage and by stand-ins ConfigBase, ListCopies, MutableList and by 3 library files that nothing calls; members as their callers use them.
public interface MessageList extends List {
    void add(ItemMessage p0);

    Object get(int p0);

    void set(int p0, ItemMessage p1);

    int size();
}
