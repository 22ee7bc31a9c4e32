package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder and by stand-ins Runner; members as their callers use them.
public class Limits {
}
