package unnamed;

// Stand-in for renamed library internals (firebase) that the mixed classes reach; members as their callers use them.
public class TransportContext {
    public String name;

    /** The same transport for another destination. */
    public TransportContext withName(String name) {
        TransportContext context = new TransportContext();
        context.name = name;
        return context;
    }
}
