package unnamed;

// Stand-in for renamed library internals (gson) used by AtomicHelperBase, SpanTextUtils and by stand-ins JsonDecoder, JsonMapper; members as their callers use them.
public class TypeRef {
    public final Class<?> type;

    public TypeRef(Class<?> type) {
        this.type = type;
    }
}
