package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner and by stand-ins BatchRecord; members as their callers use them.
public class EventMeta {
    public Object value;
}
