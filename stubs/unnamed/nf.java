package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins ft1, h70; members as their callers use them.
public class nf {
}
