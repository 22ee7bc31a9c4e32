package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DataFormatRecord, ItemsMessage, ProtoMessage4, StatusMessage2; members as their callers use them.
public class EnumVerifiers {
    public static Object DEFAULT;
}
