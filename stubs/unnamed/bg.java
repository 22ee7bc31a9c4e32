package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class bg {
    public void getRemoteService(Object p0, Object p1) {
    }

    public Object getScopes() {
        return null;
    }

    public ClientHolder zzl() {
        return null;
    }
}
