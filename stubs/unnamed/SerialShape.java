package unnamed;

// Stand-in for renamed library internals (kotlinx-serialization) used by stand-ins NullableWrapper, ValueSerializer; members as their callers use them.
public interface SerialShape {
    boolean isNullable();
}
