package unnamed;

// Stand-in for renamed library internals (firebase) used by RequestHolder, VariantHolder; members as their callers use them.
public class ServiceFactory {
    public Clock clock;
    public RegistryBuilder leftSource;
    public RegistryBuilder rightSource;

    public ServiceFactory() {
    }

    public ServiceFactory(ComponentProvider p0, ComponentProvider p1, Clock p2, Registry p3, ByteSource p4) {
    }
}
