package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ConfigMessage5, GeneratedLiteMessageV2, MultiTypeHolder; members as their callers use them.
public class EmptyString {
    public static SchemaSource instance;
}
