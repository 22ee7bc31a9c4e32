package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AppHelpers and by stand-ins TypeMap; members as their callers use them.
public class MappingFunction {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }
}
