package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public interface ScriptValue {
    Object ABSENT = null;
    Object EMPTY = null;

    default Object booleanValue() { return null; }

    default Double numberValue() { return null; }

    default Object stringValue() { return null; }
}
