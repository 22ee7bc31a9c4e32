package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class eu0 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
