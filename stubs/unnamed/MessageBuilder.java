package unnamed;

// Stand-in for renamed library internals (protobuf-lite) that the first commit lacks; used by ProtoMessage5, SettingsMessage3, TaskRunner and by stand-ins ItemBuilder, ItemsMessageBuilder; members as their callers use them.
public class MessageBuilder extends ConfigBase {
    public Object message;

    public Object build() {
        return null;
    }

    public void copyOnWrite() {
    }
}
