package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class zp3 extends gz3 {
}
