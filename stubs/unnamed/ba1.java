package unnamed;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface ba1 {
    mv1 p(hh p0);
}
