package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder, VariantHolder and by stand-ins ComponentInternal, MainThreadState, ResourceUtils, SessionProvider and 1 more; members as their callers use them.
public class SharedState {
}
