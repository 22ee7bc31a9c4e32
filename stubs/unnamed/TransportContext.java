package unnamed;

// Stand-in for renamed library internals (firebase) used by RequestHolder and by stand-ins Task and by 1 library file that nothing calls; members as their callers use them.
public class TransportContext {
    public String name;

    /** The same transport for another destination. */
    public TransportContext withName(String name) {
        TransportContext context = new TransportContext();
        context.name = name;
        return context;
    }
}
