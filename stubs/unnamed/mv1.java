package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins ba1, id0; members as their callers use them.
public class mv1 {
}
