package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class RegistryProvider {
    public Object get() {
        return null;
    }
}
