package unnamed;

// Stand-in for renamed library internals (kotlinx-serialization) that the mixed classes reach; members as their callers use them.
public interface SerialShape {
    boolean isNullable();
}
