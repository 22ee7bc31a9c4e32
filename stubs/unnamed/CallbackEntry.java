package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by VariantHolder and by stand-ins PendingCallback; members as their callers use them.
public class CallbackEntry {
    public Object handler;
}
