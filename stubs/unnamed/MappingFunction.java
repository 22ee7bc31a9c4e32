package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class MappingFunction {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }
}
