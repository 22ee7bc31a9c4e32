package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by TaskRunner and by stand-ins ItemBuilder, ItemsMessageBuilder and by 2 library files that nothing calls; members as their callers use them.
public class MessageBuilder extends ConfigBase {
    public Object message;

    public Object build() {
        return null;
    }

    public void copyOnWrite() {
    }
}
