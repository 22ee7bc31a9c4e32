package unnamed;

import java.util.Iterator;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface h70 {
    Iterator e(nf p0, CharSequence p1);
}
