package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter and by stand-ins at3, gt2, zp3; members as their callers use them.
public class gz3 {
}
