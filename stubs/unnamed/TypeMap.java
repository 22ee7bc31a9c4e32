package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers; members as their callers use them.
public class TypeMap {
    public final Class<?> source;
    public final Class<?> target;
    public final MappingFunction function;

    public TypeMap(Class<?> source, Class<?> target, MappingFunction function) {
        this.source = source;
        this.target = target;
        this.function = function;
    }
}
