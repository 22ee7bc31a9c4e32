package unnamed;

// Stand-in for renamed library internals (unidentified) used by RequestHolder, VariantHolder and by stand-ins Runner, SessionProvider and by 1 library file that nothing calls; members as their callers use them.
public class Session {
}
