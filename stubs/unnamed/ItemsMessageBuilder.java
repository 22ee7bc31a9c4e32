package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by ItemsMessage, TaskRunner and by stand-ins ProtoCodec; members as their callers use them.
public class ItemsMessageBuilder extends MessageBuilder {
    public ItemsMessageBuilder() {
    }

    public ItemsMessageBuilder(ItemsMessage p0) {
    }
}
