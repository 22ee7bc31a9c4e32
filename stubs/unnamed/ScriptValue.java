package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public interface ScriptValue {
    Object ABSENT = null;
    Object EMPTY = null;

    Object booleanValue();

    Double numberValue();

    Object stringValue();
}
