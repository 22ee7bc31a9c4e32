package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class CallbackRegistry {
    public Task invoke(GamesClient p0) {
        return null;
    }
}
