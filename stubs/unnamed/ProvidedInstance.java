package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by DelegatingHolder and by stand-ins InstanceHolder; members as their callers use them.
public class ProvidedInstance {
}
