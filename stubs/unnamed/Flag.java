package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins FlagRegistry, FlagsReader; members as their callers use them.
public class Flag {
    public Object get(Object p0) {
        return null;
    }
}
