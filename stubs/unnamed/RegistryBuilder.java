package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by ComponentHolder, RequestHolder and by stand-ins ServiceFactory; members as their callers use them.
public class RegistryBuilder {
    public Object build() {
        return null;
    }
}
