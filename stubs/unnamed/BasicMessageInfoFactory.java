package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiTypeHolder; members as their callers use them.
public class BasicMessageInfoFactory extends MessageInfoFactory {
    public static MessageInfoFactory instance;

    public BasicMessageInfoFactory() {
    }

    public BasicMessageInfoFactory(int p0) {
    }

    public boolean isSupported(Class<?> p0) {
        return false;
    }

    public ProtoMessageInfo2 messageInfoFor(Class<?> p0) {
        return null;
    }
}
