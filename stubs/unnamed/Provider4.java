package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by ComponentHolder, DelegatingHolder and by stand-ins ComponentResolver, Provider4Wrapper and by 2 library files that nothing calls; members as their callers use them.
public interface Provider4 {
}
