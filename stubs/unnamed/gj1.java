package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins z63; members as their callers use them.
public class gj1 {
    public int d;

    public Object get(int p0) {
        return null;
    }
}
