package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder, RequestHolder and by stand-ins Clock, ComponentInternal; members as their callers use them.
public class Cache {
}
