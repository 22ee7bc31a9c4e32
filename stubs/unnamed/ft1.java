package unnamed;

import java.util.Iterator;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class ft1 implements Iterator {
    public ft1() {
    }

    public ft1(DelegatingAdapter p0, nf p1, CharSequence p2) {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        return null;
    }
}
