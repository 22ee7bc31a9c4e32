package unnamed;

import java.security.Provider;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public class EngineCreator {
    public Object create(String p0, Object p1) {
        return null;
    }

    public Object create(String p0, Provider p1) {
        return null;
    }
}
