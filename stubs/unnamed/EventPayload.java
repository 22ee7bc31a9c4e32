package unnamed;

// Stand-in for renamed library internals (firebase) that the first commit lacks; used by AtomicHelperBase, PersistedEvent, RequestHolder, TaskRunner and by stand-ins BatchRecord, Builder, Task; members as their callers use them.
public class EventPayload {
    public Object getValue() {
        return null;
    }
}
