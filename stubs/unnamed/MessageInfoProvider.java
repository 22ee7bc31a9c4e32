package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CompositeMessageFactory and by stand-ins MessageInfoFactory; members as their callers use them.
public interface MessageInfoProvider {
    boolean isSupported(Class<?> p0);

    ProtoMessageInfo2 messageInfoFor(Class<?> p0);
}
