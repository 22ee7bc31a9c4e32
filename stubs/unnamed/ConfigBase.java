package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ConfigBase extends ItemMessageBuilder {
    public static void addAll(ArrayList p0, MessageList p1) {
    }

    public void mergeFrom(ItemsMessage p0) {
    }
}
