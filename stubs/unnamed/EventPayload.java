package unnamed;

// Stand-in for renamed library internals (firebase) used by AtomicHelperBase, RequestHolder, TaskRunner and by stand-ins BatchRecord, Builder, Task and by 1 library file that nothing calls; members as their callers use them.
public class EventPayload {
    public Object getValue() {
        return null;
    }
}
