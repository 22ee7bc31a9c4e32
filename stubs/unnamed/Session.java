package unnamed;

// Stand-in for renamed library internals (unidentified) that the first commit lacks; used by EventBatch, RequestHolder, VariantHolder and by stand-ins Runner, SessionProvider; members as their callers use them.
public class Session {
}
