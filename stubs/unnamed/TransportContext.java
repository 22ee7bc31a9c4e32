package unnamed;

// Stand-in for renamed library internals (firebase) that the mixed classes reach; members as their callers use them.
public class TransportContext {
}
