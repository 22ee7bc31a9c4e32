package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by ComponentHolder, VariantHolder; members as their callers use them.
public class Provider2 {
    public Object createComponent() {
        return null;
    }

    public Object provide() {
        return null;
    }
}
