package unnamed;

// Stand-in for renamed library internals (unidentified library) used by EmptyContext and by stand-ins ContextElements, Element; members as their callers use them.
public interface Key {
    default Key getKey() { return null; }

    default ServiceContainer minusKey(Key p0) { return null; }
}
