package unnamed;

// Stand-in for renamed library internals (di-providers(dagger-like)) used by DelegatingHolder; members as their callers use them.
public class Provider4Wrapper {
    public Provider4Wrapper() {
    }

    public Provider4Wrapper(Provider4 p0) {
    }
}
