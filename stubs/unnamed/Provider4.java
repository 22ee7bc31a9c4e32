package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) that the first commit lacks; used by ComponentHolder, DelegatingHolder, LazySetProvider, LazyValue2 and by stand-ins ComponentResolver, Provider4Wrapper; members as their callers use them.
public interface Provider4 {
}
