package unnamed;

// Stand-in for renamed library internals (firebase) that the first commit lacks; used by PersistedEvent, RequestHolder and by stand-ins Task; members as their callers use them.
public class TransportContext {
    public String name;

    /** The same transport for another destination. */
    public TransportContext withName(String name) {
        TransportContext context = new TransportContext();
        context.name = name;
        return context;
    }
}
