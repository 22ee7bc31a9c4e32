package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (unidentified library) used by ItemsMessage and by stand-ins MessageBuilder, ProtoBase and by 7 library files that nothing calls; members as their callers use them.
public class ConfigBase extends ItemMessageBuilder {
    public static void addAll(ArrayList p0, MessageList p1) {
    }

    public void mergeFrom(ItemsMessage p0) {
    }
}
