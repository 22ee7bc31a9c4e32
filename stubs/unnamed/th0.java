package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class th0 {
    public void onConnectionSuspended(int p0) {
    }

    public void v() {
    }
}
