package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by DelegatingHolder, MultiRoleAdapter; members as their callers use them.
public interface EngineSource {
    default Object createEngine(String p0) { return null; }

    default Object getInstance(String p0) { return null; }
}
