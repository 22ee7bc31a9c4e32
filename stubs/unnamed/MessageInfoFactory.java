package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder and by stand-ins BasicMessageInfoFactory; members as their callers use them.
public class MessageInfoFactory implements MessageInfoProvider {
    public boolean isSupported(Class<?> p0) {
        return false;
    }

    public ProtoMessageInfo2 messageInfoFor(Class<?> p0) {
        return null;
    }
}
