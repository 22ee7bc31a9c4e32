package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder and by stand-ins PendingCallback; members as their callers use them.
public class CallbackEntry {
    public Object handler;
}
