package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) that the mixed classes reach; members as their callers use them.
public class Provider4Wrapper {
    public Provider4Wrapper() {
    }

    public Provider4Wrapper(Provider4 p0) {
    }
}
