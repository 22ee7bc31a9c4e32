package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder, VariantHolder and by stand-ins Clock; members as their callers use them.
public class ContextHolder2 {
}
