package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by ComponentHolder and by 3 library files that nothing calls; members as their callers use them.
public interface Provider3 {
    Object createComponent();
}
