package unnamed;

import java.util.ArrayList;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by BasicMessageBuilder, ConfigWrapper, DelegatingWrapper, FlagAdapter, ItemsMessage, ProtoRecord and 2 more and by stand-ins MessageBuilder, ProtoBase; members as their callers use them.
public class ConfigBase extends ItemMessageBuilder {
    public static void addAll(ArrayList p0, MessageList p1) {
    }

    public void mergeFrom(ItemsMessage p0) {
    }
}
